/*
 * Shows a service's web pages in a WebView inside the app, and only allows main-frame navigation
 * that InAppBrowserPolicy permits for the service chosen from the entry URL. A navigation to the
 * origin of the app URL ends the activity with RESULT_OK and that URL as its data. Both
 * shouldOverrideUrlLoading and onPageStarted send navigations through handleNavigation, and
 * mainDocumentUrl tracks the top document so TLS errors can be classified. Load errors, TLS
 * errors, blocked navigations and renderer crashes all go to showError, which sets loadFailed so
 * the progress bar stays hidden until a new page starts or the user retries or goes back. The
 * WebView is built in onCreate, rebuilt on retry after a renderer crash, and released by
 * destroyWebView.
 */
package com.allara.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible

class InAppBrowserActivity : AppCompatActivity(R.layout.activity_in_app_browser) {
    /**
     * Set once from the entry URL. It decides which URLs may load, which title is shown and which
     * logo is shown.
     */
    private lateinit var service: InAppBrowserPolicy.Service
    private lateinit var initialUrl: String
    /**
     * Updated in onPageStarted and doUpdateVisitedHistory. onReceivedSslError compares failing
     * URLs against it.
     */
    private lateinit var mainDocumentUrl: String
    private lateinit var appUrl: String
    private lateinit var container: FrameLayout
    private lateinit var domainView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var errorOverlay: View
    private lateinit var errorMessage: TextView
    /**
     * Nullable because destroyWebView clears it after a renderer crash or in onDestroy. Retry
     * builds a new one.
     */
    private var webView: WebView? = null
    /**
     * While true, progress callbacks keep the bar hidden so it is not drawn over the error
     * overlay.
     */
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        mainDocumentUrl = initialUrl
        appUrl = intent.getStringExtra(EXTRA_APP_URL).orEmpty()
        // An entry URL with no matching service finishes the activity before any view is looked
        // up. Later, onPause/onDestroy see a null webView, and destroyWebView returns before
        // touching the uninitialised container.
        service = InAppBrowserPolicy.serviceForEntryUrl(initialUrl) ?: run {
            finish()
            return
        }
        setupWhiteStatusBar(true)

        container = findViewById(R.id.inAppBrowserContainer)
        domainView = findViewById(R.id.inAppBrowserDomain)
        progress = findViewById(R.id.inAppBrowserProgress)
        errorOverlay = findViewById(R.id.inAppBrowserError)
        errorMessage = findViewById(R.id.inAppBrowserErrorMessage)
        // Used as an expression, so this when must cover every Service value; adding a service
        // forces a title here.
        findViewById<TextView>(R.id.inAppBrowserTitle).setText(
            when (service) {
                InAppBrowserPolicy.Service.TBANK -> R.string.in_app_browser_tbank
                InAppBrowserPolicy.Service.ALFA -> R.string.in_app_browser_alfa
                InAppBrowserPolicy.Service.MOY_NALOG -> R.string.in_app_browser_moy_nalog
                InAppBrowserPolicy.Service.GOSUSLUGI -> R.string.in_app_browser_gosuslugi
            },
        )
        val logo = findViewById<ImageView>(R.id.inAppBrowserLogo)
        when (service) {
            InAppBrowserPolicy.Service.TBANK -> logo.setImageResource(R.drawable.ic_browser_tbank)
            InAppBrowserPolicy.Service.ALFA -> logo.setImageResource(R.drawable.ic_browser_alfa)
            InAppBrowserPolicy.Service.MOY_NALOG,
            InAppBrowserPolicy.Service.GOSUSLUGI,
            -> logo.isGone = true
        }

        findViewById<View>(R.id.inAppBrowserBack).setOnClickListener { goBackOrClose() }
        findViewById<View>(R.id.inAppBrowserClose).setOnClickListener { finish() }
        // After a renderer crash, webView is null and a fresh WebView is created. A WebView that
        // never got a URL loads the entry page, otherwise the current page is reloaded.
        findViewById<View>(R.id.inAppBrowserRetry).setOnClickListener {
            val target = webView ?: createWebView()
            loadFailed = false
            errorOverlay.isGone = true
            if (target.url == null) loadInitialPage(target) else target.reload()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBackOrClose()
            }
        })

        val browser = createWebView()
        // restoreState returns null when the bundle holds no usable state, and then the entry page
        // is loaded as on a first start.
        if (savedInstanceState == null || browser.restoreState(savedInstanceState) == null) {
            loadInitialPage(browser)
        }
        mainDocumentUrl = browser.url ?: initialUrl
        updateDomain(browser.url ?: initialUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val view = WebView(this)
        webView = view
        // JavaScript and DOM storage are on. Mixed content, file access and content access are
        // off, and pages get a single window.
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // Example: after showError, a late callback with 60 still leaves the bar hidden
                // because loadFailed is true.
                progress.isVisible = newProgress < 100 && !loadFailed
            }
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request == null) return false
                // Subframes may only load http(s) URLs; only main-frame loads go through the policy.
                if (!request.isForMainFrame) return request.url.scheme !in listOf("https", "http")
                // The gesture flag lets tel: and mailto: links open outside only when the user
                // tapped them.
                return handleNavigation(request.url.toString(), request.hasGesture())
            }

            // This older overload carries no gesture, so tel: and mailto: are blocked here. A null
            // URL is left to the WebView.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                url?.let { handleNavigation(it, userGesture = false) } == true

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (url != null) {
                    mainDocumentUrl = url
                    // This also checks loads that skip shouldOverrideUrlLoading, such as loadUrl
                    // of the entry page. The early return keeps the blocked-navigation overlay
                    // that handleNavigation showed, or the activity is already finishing on an
                    // app-origin URL.
                    if (!InAppBrowserPolicy.isAllowedNavigation(url, service)) {
                        view?.stopLoading()
                        handleNavigation(url, userGesture = false)
                        return
                    }
                }
                // An allowed page starting clears any earlier error.
                loadFailed = false
                errorOverlay.isGone = true
                progress.isVisible = true
                updateDomain(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.isGone = true
                updateDomain(url)
            }

            // Keeps mainDocumentUrl and the domain label in step with each history entry the
            // WebView records.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                if (url != null) mainDocumentUrl = url
                updateDomain(url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Failed subresources such as images are ignored. Only a failed top document shows
                // the overlay.
                if (request?.isForMainFrame == true) showError(R.string.web_error_load_failed)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // Any HTTP error status on the top document, for example 404, counts as a failed
                // load.
                if (request?.isForMainFrame == true) showError(R.string.web_error_load_failed)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // TLS errors are always rejected; only main-document failures are shown.
                handler?.cancel()
                val errorUrl = error?.url.orEmpty()
                val mainDocument = InAppBrowserPolicy.isMainDocumentUrl(
                    url = errorUrl,
                    mainDocumentUrl = mainDocumentUrl,
                )
                // Only the host and the error code are logged, not the full URL with its path or
                // query.
                Log.w(
                    "InAppBrowser",
                    "TLS error host=${runCatching { Uri.parse(errorUrl).host }.getOrNull().orEmpty()} " +
                        "code=${error?.primaryError} mainDocument=$mainDocument",
                )
                if (mainDocument) showError(R.string.web_error_secure_connection)
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                // Returning true reports the crash as handled. The dead WebView is destroyed
                // because it cannot be reused, and Retry creates a new one.
                destroyWebView()
                showError(R.string.web_error_load_failed)
                return true
            }
        }
        container.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        return view
    }

    private fun loadInitialPage(target: WebView) {
        target.loadUrl(initialUrl)
    }

    /**
     * Returns true to cancel the WebView load. The checks run in order: app origin (finish with
     * result), then policy-allowed (let it load), then a tapped tel:/mailto: (open outside), then
     * block. Example: a tapped tel: link opens the dialer, while the same link without a gesture
     * shows the blocked overlay.
     */
    private fun handleNavigation(url: String, userGesture: Boolean): Boolean {
        if (InAppBrowserPolicy.isSameOrigin(url, appUrl)) {
            setResult(RESULT_OK, Intent().setData(Uri.parse(url)))
            finish()
            return true
        }
        if (InAppBrowserPolicy.isAllowedNavigation(url, service)) return false

        // A parse failure gives a null uri, which matches neither scheme and falls through to the
        // block.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (userGesture && uri?.scheme in listOf("tel", "mailto")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, R.string.in_app_browser_no_handler, Toast.LENGTH_SHORT).show()
            }
            // Returns true even when no app handles the intent, so the WebView never tries to load
            // the scheme itself.
            return true
        }
        showError(R.string.in_app_browser_navigation_blocked)
        return true
    }

    private fun updateDomain(url: String?) {
        // Falls back to the entry URL when url is null. URLs without a host, or that fail to
        // parse, show an empty label.
        domainView.text = runCatching { Uri.parse(url ?: initialUrl).host }.getOrNull().orEmpty()
    }

    private fun showError(messageId: Int) {
        // Set before the overlay appears so later progress callbacks cannot show the bar again.
        loadFailed = true
        progress.isGone = true
        errorMessage.setText(messageId)
        errorOverlay.isVisible = true
    }

    private fun goBackOrClose() {
        // With no WebView (after a crash) or no history, back closes the activity.
        val target = webView
        if (target?.canGoBack() == true) {
            // The error state is cleared first so the overlay from the failed page does not stay
            // over the previous page.
            loadFailed = false
            errorOverlay.isGone = true
            target.goBack()
        } else {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The saved history is read back by restoreState in onCreate.
        webView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    private fun destroyWebView() {
        // The steps run in this order: detach from the layout, stop loading, replace both clients
        // so no more callbacks reach this activity, and destroy. Clearing the field makes later
        // calls return early.
        val target = webView ?: return
        container.removeView(target)
        target.stopLoading()
        target.webChromeClient = null
        target.webViewClient = WebViewClient()
        target.destroy()
        webView = null
    }

    override fun onDestroy() {
        destroyWebView()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "in_app_browser_url"
        private const val EXTRA_APP_URL = "in_app_browser_return_app_url"
        const val EXTRA_DEBUG_HTML = "debug_in_app_browser_html"

        /**
         * Builds the Intent whose extras onCreate reads. The caller should start it for a result
         * to receive the app-origin URL.
         */
        fun createIntent(context: Context, url: String, appUrl: String): Intent =
            Intent(context, InAppBrowserActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_APP_URL, appUrl)
    }
}
