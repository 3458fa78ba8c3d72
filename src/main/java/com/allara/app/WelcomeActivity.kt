/*
 * Routes each launch to one of three places. A dev build with no saved deployment goes to
 * DevDeploymentActivity, a user with a PIN goes straight to MainActivity, and anyone else sees the
 * welcome screen, whose login button opens MainActivity. Every forwarded Intent gets its launch
 * context copied from the current intent. The VPN banner follows onStart and onStop.
 */
package com.allara.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.allara.app.databinding.ActivityWelcomeBinding

class WelcomeActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityWelcomeBinding
    /**
     * Stays null when onCreate redirects before inflating, which is why onStart and onStop use
     * safe calls.
     */
    private var vpnBannerController: VpnBannerController? = null
    
    companion object {
        const val EXTRA_SKIP_DEPLOYMENT_SELECTOR = "extra_skip_deployment_selector"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity's intent is replaced before capture, so push capture and later forwards all
        // read this copy.
        intent = LaunchSourceLogger.copyLaunchContext(intent, Intent())
        NativeSentryDiagnostics.activityCreated("WelcomeActivity")
        PushOpenContextStore.captureLaunchIntent(this, intent)

        val isDevBuild = ConfigManager.isDevBuild(this)
        // The deployment check comes before the PIN check, so a dev build without a saved
        // deployment never reaches the PIN redirect.
        if (isDevBuild && !ConfigManager.hasSavedDevDeployment(this)) {
            startActivity(
                LaunchSourceLogger.copyLaunchContext(
                    intent,
                    Intent(this, DevDeploymentActivity::class.java),
                ),
            )
            finish()
            // Returning here leaves binding uninitialized, so no later code on this path may touch
            // it.
            return
        }
        
        // PIN varsa MainActivity'ye yönlendir
        if (PinManager.hasPin(this)) {
            startMainActivity()
            finish()
            return
        }
        
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        vpnBannerController = VpnBannerController(this)
        
        setupStatusBar()
        
        // Giriş butonu
        binding.loginButton.setOnClickListener {
            startMainActivity()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        vpnBannerController?.start()
    }

    override fun onStop() {
        vpnBannerController?.stop()
        super.onStop()
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(LaunchSourceLogger.copyLaunchContext(intent, Intent()))
        }
        // Runs even when the new intent is null, and then captures the previously stored intent
        // again.
        PushOpenContextStore.captureLaunchIntent(this, getIntent())
        
        // PIN varsa MainActivity'ye yönlendir
        if (PinManager.hasPin(this)) {
            startMainActivity()
            finish()
        }
    }
    
    private fun startMainActivity() {
        startActivity(
            LaunchSourceLogger.copyLaunchContext(
                intent,
                Intent(this, MainActivity::class.java),
            )
        )
    }

    private fun setupStatusBar() {
        setupWhiteStatusBar()
    }
}
