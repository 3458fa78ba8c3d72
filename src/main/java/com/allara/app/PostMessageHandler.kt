/*
 * Receives string messages from page JavaScript through a bridge method, moves each one onto the
 * main thread, and routes it by action name to callbacks supplied by the owner. A message is
 * either a bare action string, JSON with an action field, or JSON with only a downloadUrl field,
 * which counts as a download. The PIN-prompt flag and the two debounce key/timestamp pairs are
 * per-instance state that the handlers read and write on the main thread. Downloads go through the
 * system DownloadManager, and a shared AtomicBoolean lets an immediate check, a polling loop and a
 * completion receiver show at most one result toast per download between them.
 */
package com.allara.app

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The owner supplies sendToWeb for outgoing messages and one callback per incoming action. The
 * optional callbacks default to no-ops, so an owner that omits one simply ignores that action.
 */
class PostMessageHandler(
    private val context: Context,
    private val webView: WebView,
    private val sendToWeb: (String, JSONObject) -> Unit,
    private val onLogout: (String, String) -> Unit,
    private val onAuthorized: () -> Unit,
    private val onUserName: (String) -> Unit,
    private val onWebBootstrapStarted: () -> Unit = {},
    private val onWebReady: () -> Unit = {},
    private val onWebBootstrapFailed: () -> Unit = {},
    private val onPinRequired: () -> Unit = {},
    private val onPushOpenContextRequested: () -> Unit = {},
    private val onPushOpenTracked: (String?) -> Unit = {},
    private val onOpenExternalUrl: (String) -> Unit = {}
) {
    // JavaScript bridge calls arrive on a WebView background thread, so postMessage posts through
    // this handler before any state or callback is touched.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Set when a PIN prompt is requested from authorized or userName, and cleared only on logout.
    // Without a saved PIN, the prompt therefore fires once per login.
    private var hasShownPinSetup = false
    // A repeat of the same download URL within 2000 ms is dropped. For example, requests at t=0
    // and t=1500 enqueue one file, while requests at t=0 and t=2100 enqueue two.
    private val downloadDebounceMs = 2000L
    // Window for identical authorized or userName messages: the same action with exactly the same
    // text within 750 ms is skipped.
    private val lifecycleMessageDebounceMs = 750L
    // Holds the last download URL and the time it was accepted. Both are updated only when a
    // download passes the debounce check, before the request is enqueued.
    private var lastDownloadKey: String? = null
    private var lastDownloadAtMs: Long = 0L
    // The key is the action plus the full cleaned message text, so a userName message with a
    // different payload is never treated as a duplicate.
    private var lastLifecycleMessageKey: String? = null
    private var lastLifecycleMessageAtMs: Long = 0L
    
    // Принимает сообщение из WebView и обрабатывает его в главном потоке
    @JavascriptInterface
    fun postMessage(message: String) {
        // Posting rather than running inline keeps the unsynchronized fields and the UI callbacks
        // on the main thread.
        mainHandler.post {
            handlePostMessage(message)
        }
    }
    
    // Normalizes the text, resolves an action, filters out unknown and duplicate actions, then
    // dispatches to one handler. Any exception thrown during dispatch is caught at the bottom and
    // printed, so a malformed message never escapes to the bridge.
    private fun handlePostMessage(message: String) {
        try {
            var cleanMessage = message.trim()
            
            // Убираем префикс "Sending to Android: " если он есть
            if (cleanMessage.startsWith("Sending to Android:")) {
                // Keeps the text after the first colon, so 'Sending to Android:
                // {"action":"logout"}' becomes '{"action":"logout"}'.
                cleanMessage = cleanMessage.substringAfter(':').trim()
            }
            // Non-JSON text yields null here instead of throwing, so a plain string such as an
            // action name is used as the action itself.
            val messageObj = runCatching { JSONObject(cleanMessage) }.getOrNull()
            // JSON messages whose __konsolNativeSource field equals android are dropped before any
            // routing.
            if (messageObj?.optString("__konsolNativeSource") == "android") {
                return
            }
            // Non-JSON text is the action, JSON uses its action field, and JSON with only
            // downloadUrl becomes a download. Any other JSON object returns here unhandled.
            val actionValue = when {
                messageObj == null -> cleanMessage
                messageObj.has("action") -> messageObj.optString("action")
                messageObj.has("downloadUrl") -> PostMessageType.DOWNLOAD.value
                else -> return
            }
            // Anything that matches no PostMessageType value stops here, so the branches below
            // only ever see known actions.
            if (PostMessageType.entries.all { it.value != actionValue }) return
            // The duplicate check runs before logging and dispatch, and it returns true only for
            // authorized and userName.
            if (shouldSkipDuplicateLifecycleMessage(actionValue, cleanMessage)) {
                Log.d("PostMessageHandler", "Skip duplicate lifecycle message: $actionValue")
                return
            }
            Log.d("PostMessageHandler", "Bridge action=$actionValue")
            
            // Обрабатываем действие logout
            if (actionValue == PostMessageType.LOGOUT.value) {
                handleLogout(cleanMessage)
                return
            }
            
            // Обрабатываем действие authorized
            if (actionValue == PostMessageType.AUTHORIZED.value) {
                handleAuthorized()
                return
            }
            
            // Обрабатываем действие userName
            if (actionValue == PostMessageType.USER_NAME.value) {
                handleUserName(cleanMessage)
                return
            }

            // Web -> Native: запрос токена FCM
            if (actionValue == PostMessageType.GET_FCM.value) {
                handleGetFCM()
                return
            }

            // Эхо исходящего fcmToken игнорируем
            if (actionValue == PostMessageType.FCM_TOKEN.value) {
                Log.d("PostMessageHandler", "Ignoring outbound fcmToken echo")
                return
            }

            if (actionValue == PostMessageType.WEB_BOOTSTRAP_STARTED.value) {
                handleWebBootstrapStarted()
                return
            }

            if (actionValue == PostMessageType.WEB_READY.value) {
                handleWebReady()
                return
            }

            if (actionValue == PostMessageType.WEB_BOOTSTRAP_FAILED.value) {
                handleWebBootstrapFailed()
                return
            }

            // Both request names lead to the same callback.
            if (actionValue == PostMessageType.GET_PUSH_OPEN_CONTEXT.value ||
                actionValue == PostMessageType.GET_LAUNCH_SOURCE.value
            ) {
                handlePushOpenContextRequested()
                return
            }

            // Both the tracked and the ack messages pass the extracted device notification id, or
            // null, to onPushOpenTracked.
            if (actionValue == PostMessageType.PUSH_OPEN_TRACKED.value ||
                actionValue == PostMessageType.PUSH_OPEN_CONTEXT_ACK.value
            ) {
                handlePushOpenTracked(cleanMessage)
                return
            }
            
            // Обрабатываем действие download
            if (actionValue == PostMessageType.DOWNLOAD.value) {
                handleDownload(cleanMessage)
                return
            }

            if (actionValue == PostMessageType.OPEN_EXTERNAL_URL.value) {
                // The payload must be a JSON string; an object or a number fails the cast and
                // nothing is opened. A bare non-JSON message reaching this branch throws here and
                // is caught below.
                val payload = JSONObject(cleanMessage).opt("payload")
                val url = payload as? String
                if (!url.isNullOrBlank()) {
                    onOpenExternalUrl(url)
                }
                return
            }

            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns true only when the same key arrives within 750 ms of the last accepted one. For
    // example, userName at t=0 and an identical one at t=500 skips the second, while one at t=900
    // is handled and becomes the new reference. Any differing lifecycle message replaces the key,
    // so the sequence A, B, A inside the window handles all three.
    private fun shouldSkipDuplicateLifecycleMessage(action: String, cleanMessage: String): Boolean {
        val isLifecycle = action == PostMessageType.AUTHORIZED.value ||
            action == PostMessageType.USER_NAME.value
        if (!isLifecycle) return false

        val now = System.currentTimeMillis()
        val key = "$action|$cleanMessage"
        if (key == lastLifecycleMessageKey && now - lastLifecycleMessageAtMs < lifecycleMessageDebounceMs) {
            return true
        }

        lastLifecycleMessageKey = key
        lastLifecycleMessageAtMs = now
        return false
    }

    // The log line is written before the reset, so it shows the hasShownPinSetup value from before
    // logout. Clearing the flag lets the next login prompt for a PIN again.
    private fun handleLogout(cleanMessage: String) {
        val traceId = LogoutDebug.newTraceId("webview_postMessage_logout")
        val caller = "PostMessageHandler.handleLogout"
        LogoutDebug.log(
            traceId,
            caller,
            "receivedLogout action=logout webViewUrl=${webView.url} hasPin=${PinManager.hasPin(context)} hasShownPinSetup=$hasShownPinSetup context=${context.javaClass.simpleName}"
        )
        hasShownPinSetup = false
        onLogout(traceId, "webview_postMessage")
    }

    // There are three outcomes. With no PIN and no prompt yet, it marks setup as in progress, sets
    // the flag and requests a PIN. With a saved PIN, it calls onAuthorized. With no PIN but a
    // prompt already shown, it does nothing.
    private fun handleAuthorized() {
        Log.d("PostMessageHandler", "handleAuthorized called")
        val hasPin = PinManager.hasPin(context)
        Log.d("PostMessageHandler", "Has PIN: $hasPin, hasShownPinSetup: $hasShownPinSetup")
        if (!hasPin && !hasShownPinSetup) {
            Log.d("PostMessageHandler", "Calling onPinRequired")
            // PIN-код не существует - создаем канонический setup-in-progress state.
            PinManager.setPinSetupInProgress(context, true)
            hasShownPinSetup = true
            onPinRequired()
        } else if (hasPin) {
            Log.d("PostMessageHandler", "Calling onAuthorized")
            onAuthorized()
        } else {
            Log.d("PostMessageHandler", "PIN setup already shown, skipping")
        }
    }

    private fun handleWebBootstrapStarted() {
        Log.d("PostMessageHandler", "handleWebBootstrapStarted called")
        onWebBootstrapStarted()
    }

    private fun handleWebReady() {
        Log.d("PostMessageHandler", "handleWebReady called")
        onWebReady()
    }

    private fun handleWebBootstrapFailed() {
        Log.d("PostMessageHandler", "handleWebBootstrapFailed called")
        onWebBootstrapFailed()
    }

    private fun handlePushOpenContextRequested() {
        PushOpenDebug.log("PostMessageHandler:received getPushOpenContext/getLaunchSource")
        onPushOpenContextRequested()
    }

    // The callback fires even when none of the known id fields is present, and then receives null.
    private fun handlePushOpenTracked(cleanMessage: String) {
        val ackId = extractDeviceNotificationId(cleanMessage)
        PushOpenDebug.log("PostMessageHandler:received pushOpenTracked ack_id=${ackId ?: "none"}")
        onPushOpenTracked(ackId)
    }
    
    // Expects payload to be read as text and parsed again as JSON containing user_name, for
    // example {"action":"userName","payload":"{\"user_name\":\"...\"}"}.
    private fun handleUserName(cleanMessage: String) {
        try {
            Log.d("PostMessageHandler", "handleUserName called")
            val jsonObject = JSONObject(cleanMessage)
            val payload = jsonObject.getString("payload")
            val payloadObject = JSONObject(payload)
            val userName = payloadObject.getString("user_name")
            Log.d("PostMessageHandler", "User name received, length=${userName.length}")
            
            // The name is saved before the PIN check, so it is stored even when the PIN prompt is
            // shown instead of calling onUserName.
            PinManager.saveUserName(context, userName)
            
            val hasPin = PinManager.hasPin(context)
            Log.d("PostMessageHandler", "Has PIN: $hasPin, hasShownPinSetup: $hasShownPinSetup")
            // Uses the same three-way branch as handleAuthorized and shares its flag. Without a
            // PIN, whichever of authorized or userName arrives first triggers the prompt, and the
            // other is skipped.
            if (!hasPin && !hasShownPinSetup) {
                Log.d("PostMessageHandler", "Calling onPinRequired from handleUserName")
                // Создаем канонический setup-in-progress state.
                PinManager.setPinSetupInProgress(context, true)
                hasShownPinSetup = true
                onPinRequired()
            } else if (hasPin) {
                Log.d("PostMessageHandler", "Calling onUserName")
                onUserName(userName)
            } else {
                Log.d("PostMessageHandler", "PIN setup already shown, skipping")
            }
        } catch (e: Exception) {
            // A missing payload or user_name ends here, and no callback runs.
            Log.e("PostMessageHandler", "Error in handleUserName", e)
            e.printStackTrace()
        }
    }

    // Обработчик запроса на получение FCM-токена
    private fun handleGetFCM() {
        // On API 33 and above without the notification permission, no fcmToken message is sent for
        // this request. The page receives a reply only after the Firebase task completes.
        Log.d("PostMessageHandler", "handleGetFCM called")

        // Для Android 13+ (API 33+) требуется разрешение POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Если текущий контекст — MainActivity, инициируем запрос разрешения
                if (context is MainActivity) {
                    context.requestPushPermissionIfNeeded()
                }
                return
            }
        }

        // Разрешение есть — читаем токен из Firebase Messaging
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure, the page still receives fcmToken with an empty token string, and the
                // stored push status is set to false.
                Log.e("PostMessageHandler", "FCM token fetch failed", task.exception)
                savePrevPushStatus(false)
                sendTokenToWebView(null)
                return@addOnCompleteListener
            }
            val token = task.result
            savePrevPushStatus(true)
            sendTokenToWebView(token)
        }
    }

    // Отправляет токен в WebView
    private fun sendTokenToWebView(token: String?) {
        // A null token becomes an empty string, so the payload always carries a token field.
        val data = JSONObject().put("token", token ?: "")
        sendToWeb("fcmToken", data)
    }

    // Сохраняет текущее состояние push-разрешения в SharedPreferences
    private fun savePrevPushStatus(isGranted: Boolean) {
        // Stored under the key prevPushStatus in the konsol preferences file; apply writes it
        // asynchronously.
        val prefs = context.getSharedPreferences("konsol", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("prevPushStatus", isGranted).apply()
    }

    // Search order is top-level device_notification_id, then top-level deviceNotificationId, then
    // the same two keys inside payload when it is an object or a JSON string. Each
    // return@runCatching exits with the first non-blank hit, and any parse failure yields null.
    // For example, {"payload":"{\"deviceNotificationId\":42}"} returns "42".
    private fun extractDeviceNotificationId(cleanMessage: String): String? {
        return runCatching {
            val jsonObject = JSONObject(cleanMessage)
            jsonObject.opt("device_notification_id")?.let { normalizeDeviceNotificationId(it) }?.let { return@runCatching it }
            jsonObject.opt("deviceNotificationId")?.let { normalizeDeviceNotificationId(it) }?.let { return@runCatching it }

            val payload = jsonObject.opt("payload")
            when (payload) {
                is JSONObject -> payload.opt("device_notification_id")?.let { normalizeDeviceNotificationId(it) }?.let { return@runCatching it }
                    ?: payload.opt("deviceNotificationId")?.let { normalizeDeviceNotificationId(it) }
                is String -> {
                    if (payload.isNotBlank()) {
                        val nestedPayloadObject = runCatching { JSONObject(payload) }.getOrNull()
                        nestedPayloadObject?.opt("device_notification_id")?.let { normalizeDeviceNotificationId(it) }?.let { return@runCatching it }
                        nestedPayloadObject?.opt("deviceNotificationId")?.let { normalizeDeviceNotificationId(it) }
                    } else {
                        null
                    }
                }
                else -> null
            }
        }.getOrNull()
    }

    // Numbers go through toLong, so 42.9 becomes "42". Strings are trimmed, and blank ones become
    // null.
    private fun normalizeDeviceNotificationId(value: Any?): String? {
        return when (value) {
            null -> null
            is Number -> value.toLong().toString()
            is String -> value.trim().ifBlank { null }
            else -> value.toString().trim().ifBlank { null }
        }
    }

    // Обработчик скачивания файла по URL из сообщения сайта
    private fun handleDownload(cleanMessage: String) {
        try {
            Log.d("PostMessageHandler", "handleDownload called")
            // The message must be JSON here. A bare download string fails to parse and ends in the
            // catch block, which shows the failure toast.
            val jsonObject = JSONObject(cleanMessage)
            
            // Пытаемся получить URL из разных возможных полей
            val downloadUrl = when {
                // downloadUrl wins over url when both are present.
                jsonObject.has("downloadUrl") -> jsonObject.getString("downloadUrl")
                jsonObject.has("url") -> jsonObject.getString("url")
                else -> null
            }
            
            if (downloadUrl.isNullOrBlank()) {
                Log.e("PostMessageHandler", "Download URL is missing in message")
                return
            }

            // The request is built before the debounce check, so a skipped duplicate simply
            // discards it.
            val uri = Uri.parse(downloadUrl)
            val request = DownloadManager.Request(uri)

            // Debounce: пропускаем повторную загрузку того же URL
            val now = System.currentTimeMillis()
            if (downloadUrl == lastDownloadKey && now - lastDownloadAtMs < downloadDebounceMs) {
                Log.d("PostMessageHandler", "Skip duplicate download: ${redactUrlForLog(downloadUrl)}")
                return
            }
            // The URL is recorded before enqueue, so a request that later throws still blocks the
            // same URL for 2000 ms.
            lastDownloadKey = downloadUrl
            lastDownloadAtMs = now

            // Добавляем cookies и User-Agent из WebView
            try {
                // Cookies for the download URL come from the WebView cookie store, so the download
                // request carries the same cookies as the page.
                val cookieManager = CookieManager.getInstance()
                val cookie = cookieManager.getCookie(downloadUrl)
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie)
                }
                val ua = webView.settings.userAgentString
                if (ua != null) {
                    request.addRequestHeader("User-Agent", ua)
                }
            } catch (_: Exception) {
                // Не критично — пробуем скачать без cookie/UA
            }

            // MIME берём из response-content-type, иначе определяем по расширению
            val responseContentType = try {
                // Only a response-content-type query parameter is consulted; no server response
                // header is read here.
                uri.getQueryParameter("response-content-type")
            } catch (_: Exception) {
                null
            }
            val mimeType = when {
                // Parameters are stripped, so 'text/csv; charset=utf-8' becomes 'text/csv'.
                !responseContentType.isNullOrBlank() -> responseContentType.trim().substringBefore(";")
                else -> {
                    // The extension is taken from the URL. An unknown or missing extension falls
                    // back to application/octet-stream.
                    val ext = MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                    if (!ext.isNullOrBlank()) {
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) ?: "application/octet-stream"
                    } else {
                        "application/octet-stream"
                    }
                }
            }

            // Получаем имя исходного файла
            var fileName = run {
                val contentDisposition = try {
                    uri.getQueryParameter("response-content-disposition")
                } catch (_: Exception) {
                    null
                }
                // A name from a response-content-disposition query parameter takes priority;
                // otherwise URLUtil guesses one from the URL and the MIME type.
                val fromHeader = parseFileNameFromContentDisposition(contentDisposition)
                fromHeader ?: URLUtil.guessFileName(downloadUrl, null, mimeType)
            }
            // Sanitizing applies to either source, so slashes and backslashes become underscores
            // before the name is used as the destination path.
            fileName = sanitizeFileName(fileName)
            // Если расширения нет, дополняем из MIME
            if (!fileName.contains('.')) {
                // For example, 'report' with application/pdf becomes 'report.pdf', and an unlisted
                // type gives 'report.bin'.
                fileName += ".${extensionByMime(mimeType)}"
            }

            request.setTitle(fileName)
            request.setDescription("Загрузка файла")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setMimeType(mimeType)
            
            // Сохраняем в папку Downloads
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = downloadManager.enqueue(request)
            Log.d("PostMessageHandler", "Download enqueued: ${redactUrlForLog(downloadUrl)} -> $fileName ($mimeType)")

            // A single flag is shared by the immediate check, the poller and the receiver. The
            // first of them to see a final state shows the toast, and the others then stop.
            val toastShown = AtomicBoolean(false)
            maybeShowDownloadToast(downloadManager, downloadId, toastShown)
            pollDownloadUntilDone(downloadManager, downloadId, toastShown)

            val receiver = DownloadCompleteReceiver(downloadId, this, downloadManager, toastShown)
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // A receiver is registered per download; it ignores completion broadcasts for other
            // ids and unregisters itself after its own.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Exception) {
            Log.e("PostMessageHandler", "Error in handleDownload", e)
            e.printStackTrace()
            try {
                // Показываем "не удалось скачать файл" только в ошибочном случае
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context.applicationContext,
                        "Не удалось скачать файл",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (_: Exception) {
                // игнорируем
            }
        }
    }

    // Filtering by EXTRA_DOWNLOAD_ID matters because every enqueued download registers its own
    // receiver for the same broadcast action.
    private class DownloadCompleteReceiver(
        private val downloadId: Long,
        private val postMessageHandler: PostMessageHandler,
        private val downloadManager: DownloadManager,
        private val toastShown: AtomicBoolean
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (intent == null || action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (completedId != downloadId) return

            postMessageHandler.maybeShowDownloadToast(downloadManager, completedId, toastShown)

            try {
                context?.unregisterReceiver(this)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    // Decides from the download's current state. A resolvable file URI or STATUS_SUCCESSFUL shows
    // the success toast, and STATUS_FAILED shows the failure toast. Any other status, or a query
    // error, shows nothing so that a later call can check again; compareAndSet lets only one
    // racing caller win.
    private fun maybeShowDownloadToast(downloadManager: DownloadManager, downloadId: Long, toastShown: AtomicBoolean) {
        // This is a cheap early exit; the compareAndSet calls below remain the real guard.
        if (toastShown.get()) return

        val fileUri = try {
            downloadManager.getUriForDownloadedFile(downloadId)
        } catch (_: Exception) {
            null
        }
        if (fileUri != null) {
            if (toastShown.compareAndSet(false, true)) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, "Файл загружен", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        var status: Int? = null
        try {
            downloadManager
                .query(DownloadManager.Query().setFilterById(downloadId))
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        if (statusIndex >= 0) {
                            // status stays null if the row or the column is missing, which matches
                            // neither final state.
                            status = cursor.getInt(statusIndex)
                        }
                    }
                }
        } catch (_: Exception) {
            // ignore
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            if (toastShown.compareAndSet(false, true)) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, "Файл загружен", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        if (status == DownloadManager.STATUS_FAILED) {
            if (toastShown.compareAndSet(false, true)) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Checks every 500 ms up to 30 times, about 15 s after enqueue, and stops early once any path
    // has shown a toast. For example, a download finishing at 2.2 s is seen by the fifth tick at
    // 2.5 s unless the receiver got there first.
    private fun pollDownloadUntilDone(downloadManager: DownloadManager, downloadId: Long, toastShown: AtomicBoolean) {
        val pollHandler = Handler(Looper.getMainLooper())
        val maxAttempts = 30
        val intervalMs = 500L
        var attempt = 0
        fun tick() {
            if (toastShown.get()) return
            maybeShowDownloadToast(downloadManager, downloadId, toastShown)
            if (toastShown.get()) return
            attempt += 1
            if (attempt >= maxAttempts) return
            pollHandler.postDelayed({ tick() }, intervalMs)
        }
        pollHandler.postDelayed({ tick() }, intervalMs)
    }

    // filename* takes priority over filename, and if several of one kind appear, the last one
    // wins. For example, 'attachment; filename="a b.pdf"' gives 'a b.pdf', and
    // "filename*=UTF-8''my%20file.pdf" gives 'my file.pdf'.
    private fun parseFileNameFromContentDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrBlank()) return null
        // Ищем либо filename*=, либо filename=
        val parts = contentDisposition.split(";").map { it.trim() }.filter { it.isNotEmpty() }
        var fileNameStar: String? = null
        var fileName: String? = null
        for (p in parts) {
            val lower = p.lowercase()
            if (lower.startsWith("filename*=")) {
                fileNameStar = p.substringAfter("filename*=").trim()
            } else if (lower.startsWith("filename=")) {
                fileName = p.substringAfter("filename=").trim()
            }
        }

        if (fileNameStar != null) {
            // Формат RFC5987: UTF-8''percent-encoded
            val rfcPart = fileNameStar.substringAfter("''", missingDelimiterValue = fileNameStar).trim()
            return try {
                URLDecoder.decode(rfcPart, "UTF-8")
            } catch (_: Exception) {
                rfcPart
            }
        }
        // Only one pair of surrounding double quotes is removed, and only when both ends have one.
        return fileName?.trim()?.removeSurrounding("\"")
    }

    // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
    // pipe and control characters with underscores, so 'a/b:c.pdf' becomes 'a_b_c.pdf'. Empty or
    // dots-only results such as '..' become '_'.
    private fun sanitizeFileName(name: String): String {
        // Заменяем совпадения шаблона на "_" и обрезаем пробелы по краям
        val replaced = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
        return if (replaced.isBlank() || replaced.all { it == '.' }) "_" else replaced
    }

    // Called only when the final name has no dot. The lookup ignores case, and any type not listed
    // yields bin.
    private fun extensionByMime(mimeType: String): String = when (mimeType.lowercase()) {
        // Images
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> ""

        // Docs
        "application/pdf" -> "pdf"
        "application/msword" -> "doc"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ""
        "application/vnd.ms-excel" -> ""
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ""
        "application/vnd.ms-powerpoint" -> ""
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ""

        // Archives
        "application/zip" -> "zip"

        // Text
        "text/plain" -> "txt"
        "application/json" -> "json"
        "application/xml", "text/xml" -> "xml"
        "text/csv" -> "csv"
        "text/html" -> "html"

        else -> "bin"
    }

    private fun redactSensitiveLogValue(message: String): String {
        var redacted = message
        redacted = Regex("(\\\\?\"user_name\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*(\\\\?\")").replace(redacted) { match ->
            "${match.groupValues[1]}<redacted>${match.groupValues[2]}"
        }
        redacted = Regex("(\\\\?\"downloadUrl\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*(\\\\?\")").replace(redacted) { match ->
            "${match.groupValues[1]}<redacted>${match.groupValues[2]}"
        }
        redacted = Regex("(\\\\?\"url\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*(\\\\?\")").replace(redacted) { match ->
            "${match.groupValues[1]}<redacted>${match.groupValues[2]}"
        }
        redacted = Regex("(\"token\"\\s*:\\s*\")[^\"]*").replace(redacted) { match ->
            "${match.groupValues[1]}<redacted>"
        }
        return Regex("(token=)[^,\\s}]+", RegexOption.IGNORE_CASE).replace(redacted) { match ->
            "${match.groupValues[1]}<redacted>"
        }
    }

    private fun redactUrlForLog(value: String): String {
        return try {
            val uri = Uri.parse(value)
            if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank()) {
                "<redacted-url>"
            } else {
                uri.buildUpon()
                    .encodedQuery(if (uri.query.isNullOrBlank()) null else "redacted")
                    .fragment(if (uri.fragment.isNullOrBlank()) null else "redacted")
                    .build()
                    .toString()
            }
        } catch (_: Exception) {
            "<redacted-url>"
        }
    }
}
