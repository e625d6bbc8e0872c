package com.ellato.app

import android.app.Activity
import android.util.Log
import android.webkit.URLUtil
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread

// Files that the page downloads: fetched off the UI thread when they come
// from the app's origin or are Ellato's own signed files, written into a
// fresh cache folder and offered through FileOffer, as saveFile does.
class PageDownloads(private val activity: Activity, private val appOrigin: String) {

    fun install(webView: WebView) {
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (sendsCookies(url, appOrigin) || isOurSignedFile(url)) {
                thread(name = "ellato-download") { fetch(url, userAgent, contentDisposition, mimetype) }
            } else {
                Log.w(LOG_TAG, "download dropped: not ours")
            }
        }
    }

    // The default CookieHandler (CookieScope) decides which cookies go along.
    private fun fetch(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        var dir: File? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                val mime = (connection.contentType ?: mimetype).orEmpty()
                    .substringBefore(';').trim().lowercase()
                val extension = ShellFilePlugin.FILE_TYPES[mime]
                val name = extension?.let {
                    ShellFilePlugin.safeFileName(URLUtil.guessFileName(url, contentDisposition, mime), it)
                }
                if (connection.responseCode != HttpURLConnection.HTTP_OK || name == null ||
                    connection.contentLengthLong > ShellFilePlugin.MAX_BYTES
                ) {
                    Log.w(LOG_TAG, "download dropped: ${connection.responseCode} $mime")
                    return
                }
                val file = File(FileOffer.freshDir(activity).also { dir = it }, name)
                val whole = connection.inputStream.use { input ->
                    file.outputStream().use { PhotoChooserClient.copyAtMost(input, it, ShellFilePlugin.MAX_BYTES.toLong()) }
                }
                // Over the cap: the catch below removes the partial file.
                if (!whole) error("too large")
                activity.runOnUiThread {
                    FileOffer.show(activity, file, mime, name) { action -> Log.i(LOG_TAG, "download: $action") }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            dir?.deleteRecursively()
            Log.w(LOG_TAG, "download failed: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        private const val LOG_TAG = "EllatoDownloads"

        // Cookies go only to the app's origin: the same scheme, host and port.
        fun sendsCookies(url: String, appOrigin: String): Boolean {
            val target = AppLinks.parse(url) ?: return false
            val origin = AppLinks.parse(appOrigin) ?: return false
            return target.scheme.equals(origin.scheme, ignoreCase = true) &&
                target.host != null && target.host.equals(origin.host, ignoreCase = true) &&
                port(target) == port(origin)
        }

        // A plain https URL, without userinfo, whose query carries a non-empty signature.
        fun isOurSignedFile(url: String): Boolean {
            val target = AppLinks.parse(url) ?: return false
            return target.scheme == "https" && target.host != null && target.rawUserInfo == null &&
                target.rawQuery.orEmpty().split('&').any { it.startsWith("signature=") && it.length > 10 }
        }

        private fun port(uri: URI): Int = if (uri.port != -1) uri.port else when (uri.scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }
}
