/*
 * Lets a tester choose master or a QA stand and checks the typed URL on save. The choice is stored
 * through ConfigManager.saveDevDeployment, and the app then moves on to WelcomeActivity with this
 * screen's launch intent passed to LaunchSourceLogger.copyLaunchContext alongside it.
 */
package com.allara.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Dev builds only: picks the deployment (master, or a QA stand by URL) before the first start.
 */
class DevDeploymentActivity : AppCompatActivity(R.layout.activity_dev_deployment) {

    private lateinit var qaOption: RadioButton
    private lateinit var qaUrlContainer: View
    private lateinit var qaUrlInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are bound before any listener can fire, so the lateinit fields are set by the
        // time save runs.
        qaOption = findViewById(R.id.qaOption)
        qaUrlContainer = findViewById(R.id.qaUrlContainer)
        qaUrlInput = findViewById(R.id.qaUrlInput)

        // The URL field shows only while QA is chosen.
        qaOption.setOnCheckedChangeListener { _, isChecked ->
            qaUrlContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.saveButton).setOnClickListener { save() }
    }

    private fun save() {
        if (qaOption.isChecked) {
            // Surrounding spaces are trimmed before the check, and the trimmed text is what gets
            // saved. An empty field fails validation.
            val qaUrl = qaUrlInput.text.toString().trim()
            if (!isValidQaUrl(qaUrl)) {
                // The error shows on the field and nothing is saved or started, so the tester
                // stays here to correct it.
                qaUrlInput.error = getString(R.string.qa_url_error)
                return
            }
            ConfigManager.saveDevDeployment(this, ConfigManager.DEPLOYMENT_QA, qaUrl)
        } else {
            ConfigManager.saveDevDeployment(this, ConfigManager.DEPLOYMENT_MASTER, null)
        }
        startActivity(
            LaunchSourceLogger.copyLaunchContext(
                intent,
                Intent(this, WelcomeActivity::class.java),
            ),
        )
        // Finishing takes this screen off the back stack, so Back from the welcome screen does not
        // return to the picker.
        finish()
    }

    // An http(s) URL with a valid host, as the backend calls parse it.
    private fun isValidQaUrl(url: String): Boolean = url.toHttpUrlOrNull() != null
}
