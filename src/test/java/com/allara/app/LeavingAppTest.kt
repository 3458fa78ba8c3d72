/*
 * Robolectric tests of how MainActivity lets the user leave its page. Partner links go to
 * InAppBrowserActivity, whose result can load back in the app. Other URLs go to other apps as VIEW
 * intents, with unsafe schemes refused. Popups are routed and destroyed, and the file chooser
 * hands picks back through its callback. Downloads go to DownloadManager. The page is simulated by
 * posting JSON messages to the AndroidPostMessage JavaScript interface, and the main looper is
 * idled before asserting on queued work.
 */
package com.allara.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class LeavingAppTest {
    /**
     * These getters read the activity's current WebView and its clients on each use instead of
     * caching them.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var activity: MainActivity
    private val web get() = activity.webView
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient

    @Before
    fun start() {
        // Each test gets a fresh MainActivity that has gone through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun page(action: String, key: String, value: String) {
        // This is the same object the page reaches as AndroidPostMessage.
        val handler = shadowOf(web).getJavascriptInterface("AndroidPostMessage") as PostMessageHandler
        // For example, page("downloadUrl", "downloadUrl", url) posts
        // {"action":"downloadUrl","downloadUrl":url}.
        handler.postMessage(JSONObject().put("action", action).put(key, value).toString())
        // Idling runs whatever the handler queued on the main thread before the test asserts.
        looper.idle()
    }

    private fun openExternal(url: String) = page("open-external-url", "payload", url)

    /**
     * Pops the next started activity, asserts that it is a VIEW intent and returns its data, or
     * null when nothing was started.
     */
    private fun startedView(): String? = shadowOf(activity).nextStartedActivity
        ?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    @Test
    fun partnerLinkOpensInAppBrowserWhoseReturnLoadsInTheApp() {
        // True means the main WebView drops the partner URL and an in-app browser is started
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("https://smz.tbank.ru/pay")))
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(InAppBrowserActivity::class.java.name, request.component?.className)
        // A second request while the browser is open is absorbed.
        openExternal("https://lknpd.nalog.ru/")
        assertNull(shadowOf(activity).nextStartedActivity)

        // The browser is built from the very intent MainActivity started, so it gets the same
        // entry URL and app URL.
        val browser = Robolectric.buildActivity(InAppBrowserActivity::class.java, request).setup().get()
        val page = browser.findViewById<FrameLayout>(R.id.inAppBrowserContainer).getChildAt(0) as WebView
        // Inside the browser, a link back to the app's origin ends it with a result. That result
        // is handed to MainActivity as the system would deliver it.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, navigation("https://app.allara.example/partners/done"))
        shadowOf(activity).receiveResult(request, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
        // MainActivity loads the returned URL in its own WebView.
        assertEquals("https://app.allara.example/partners/done", shadowOf(web).lastLoadedUrl)

        // The next request opens a browser again; a result for another origin is not loaded.
        openExternal("https://lknpd.nalog.ru/")
        val second = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, Intent().setData(Uri.parse("https://evil.example/")))
        assertEquals("https://app.allara.example/partners/done", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun externalUrlsGoToOtherAppsButNeverDangerousSchemes() {
        openExternal("https://example.org/doc")
        // A plain https URL goes out as a VIEW intent with the URL unchanged.
        assertEquals("https://example.org/doc", startedView())
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("tel:+70000000000")))
        // A tel link from the main WebView reaches the dialer even though this request carries no
        // gesture.
        assertEquals("tel:+70000000000", startedView())

        // The mixed-case javascript entry shows that scheme checks ignore case. None of these
        // schemes reaches another app.
        for (url in listOf("javascript:alert(1)", "JavaScript:alert(1)", "file:///sdcard/a", "content://x/y", "data:text/html,x", "about:blank")) {
            openExternal(url)
            assertNull(url, shadowOf(activity).nextStartedActivity)
        }

        // From here on, Robolectric fails startActivity when no activity matches, so the app must
        // show its no-handler toast instead of crashing.
        shadowOf(activity.application).checkActivities(true)
        openExternal("https://example.org/doc")
        assertEquals(activity.getString(R.string.in_app_browser_no_handler), ShadowToast.getTextOfLatestToast())
    }

    private fun openPopup(hitTestUrl: String? = null): WebView? {
        // The anchor hit test supplies the tapped URL, and the gesture flag is set only when there
        // is one.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, hitTestUrl))
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // Creating a popup returns true. A tapped link is routed at once instead, and
        // onCreateWindow returns false.
        assertEquals(hitTestUrl == null, chrome.onCreateWindow(web, false, hitTestUrl != null, message))
        // This is the popup WebView handed back through the transport, or null when none was made.
        return transport.webView
    }

    private fun routePopup(url: String): WebView {
        val popup = openPopup()!!
        // Every routed popup cancels its own first navigation rather than loading the page.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, navigation(url)))
        return popup
    }

    private fun assertGone(popup: WebView) {
        // Destruction is posted to the main looper, so the looper is idled before the check.
        looper.idle()
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun popupsAreRoutedLikeLinksAndDestroyed() {
        // Three destinations are covered: another site opens elsewhere, the app's origin loads in
        // the main WebView, and a partner opens the in-app browser. The popup is destroyed each
        // time.
        assertGone(routePopup("https://other.example/x"))
        assertEquals("https://other.example/x", startedView())
        assertGone(routePopup("https://app.allara.example/inside"))
        assertEquals("https://app.allara.example/inside", shadowOf(web).lastLoadedUrl)
        assertGone(routePopup("https://smz.tbank.ru/p"))
        assertEquals(InAppBrowserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val closed = openPopup()!!
        // The page's window.close destroys the popup through PopupWebChromeClient.
        shadowOf(closed).webChromeClient.onCloseWindow(closed)
        assertGone(closed)
        val download = openPopup()!!
        // A download from a popup is enqueued once, and the popup is destroyed.
        shadowOf(download).downloadListener.onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1)
        assertGone(download)
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        val idle = openPopup()!!
        // A popup that never navigates is gone after 31 seconds.
        looper.idleFor(Duration.ofSeconds(31))
        assertGone(idle)

        // A tapped link is routed at once, with no popup.
        openPopup("https://other.example/tapped")
        assertEquals("https://other.example/tapped", startedView())
        // No popup stays registered after a tapped link.
        assertTrue(activity.popupWebViews.isEmpty())
    }

    /**
     * Chooser params as a page would send them: multiple files, one accept type, no capture, and a
     * GET_CONTENT intent for that type.
     */
    private class Params(private val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
    }

    /**
     * Records each chooser callback's answer in order, either a list of URIs or null when nothing
     * was chosen.
     */
    private val answers = mutableListOf<List<Uri>?>()

    private fun choose(accept: String = "image/*"): Intent {
        // True means MainActivity has taken the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { answers.add(it?.toList()) }, Params(accept)))
        return shadowOf(activity).nextStartedActivity
    }

    /** The WebView provider's parseResult, absent under Robolectric. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ProviderParseResult {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ProviderParseResult::class])
    fun fileChooserOffersCameraAndHandsBackEachPickOnce() {
        // No camera app: the image picker alone, every picked URI once.
        val picker = choose()
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        assertNull(picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val (a, b, c) = listOf("a", "b", "c").map { Uri.parse("content://media/picked/$it") }
        // a arrives as both data and clip item, b as clip item and stream extra, and c only as a
        // stream extra. The answer still lists a, b and c once each.
        val picked = Intent().setData(a).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf<Parcelable>(b, c))
        picked.clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        assertEquals(listOf(a, b, c), answers.single())

        // With a camera app the chooser adds the capture into the app's cache.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam.example"; name = "Cam" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val chooser = choose()
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target is a FileProvider URI under the app's authority.
        assertEquals("com.allara.allara.fileprovider", output.authority)
        // The test writes the file itself, as the camera app would, before delivering the result.
        File(activity.cacheDir, output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // After a capture, a null result intent is answered with the capture URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(output), answers.last())

        // A new chooser answers the pending one with null; cancel answers null.
        choose()
        shadowOf(activity).receiveResult(choose(".pdf"), Activity.RESULT_CANCELED, null)
        // Two answers came before this point, so the last two entries belong to the replaced
        // chooser and the cancelled one.
        assertEquals(listOf(null, null), answers.drop(2))
    }

    @Test
    fun downloadsGoToDownloadManagerOnceWithSessionAndName() {
        // The file name and type travel URL-encoded in the response-content-disposition and
        // response-content-type query parameters.
        val url = "https://files.example/get?id=7&response-content-disposition=" +
            Uri.encode("attachment; filename=\"act 7/2024.pdf\"") + "&response-content-type=" + Uri.encode("application/pdf")
        // The cookie and user agent are later expected on the download request, so it runs in the
        // page's session.
        CookieManager.getInstance().setCookie("https://files.example/", "sid=abc")
        web.settings.userAgentString = "AllaraTest/1.0"
        page("downloadUrl", "downloadUrl", url)
        page("downloadUrl", "downloadUrl", url) // within 2 s: skipped
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val first = shadowOf(downloads.getRequest(0))
        assertTrue(first.requestHeaders.containsAll(listOf(Pair("Cookie", "sid=abc"), Pair("User-Agent", "AllaraTest/1.0"))))
        // The slash in the name becomes an underscore so the name stays a single path segment. The
        // type comes from response-content-type.
        assertEquals("act 7_2024.pdf", first.destination.lastPathSegment)
        assertEquals("application/pdf", first.mimeType)

        // The WebView's own download: MIME from the extension.
        shadowOf(web).downloadListener.onDownloadStart("https://files.example/scan.png", "", "", "application/octet-stream", 1)
        looper.idle()
        val second = shadowOf(downloads.getRequest(1))
        assertEquals("scan.png", second.destination.lastPathSegment)
        assertEquals("image/png", second.mimeType)

        // Completion shows the toast.
        first.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        looper.idle()
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast())
    }
}
