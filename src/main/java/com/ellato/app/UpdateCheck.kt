package com.ellato.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object UpdateCheck {
    data class Offer(val versionCode: Int, val apkUrl: String)

    // Parse a version.json payload into an offer. Null unless it names a
    // strictly newer build whose APK URL is a plain https URL on the pinned
    // host and port (the file is third-party input). 443 is accepted
    // alongside the implicit port. Every parse problem of a hostile
    // file degrades to null instead of escaping into the caller.
    fun offer(currentVersionCode: Int, json: String): Offer? = runCatching {
        /**
         * Malformed JSON, missing keys or a bad URL all throw, and runCatching turns that into
         * null.
         */
        val file = JSONObject(json)
        val versionCode = file.getInt("versionCode")
        val apkUrl = file.getString("apkUrl")
        val url = URL(apkUrl)
        val plainHttpsPort = url.userInfo == null && (url.port == -1 || url.port == 443)
        /**
         * An equal versionCode is not offered. Only strictly newer builds are.
         */
        if (versionCode > currentVersionCode && url.protocol == "https" &&
            url.host == APK_HOST && plainHttpsPort
        ) Offer(versionCode, apkUrl) else null
    }.getOrNull()

    // Look for a newer build, at most once per cooldown.
    fun maybeLook(activity: Activity) = silently {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // QA hook, debuggable builds only: the extra substitutes only the
        // fetched version; the offer still must pass `offer`, and the
        // cooldown is ignored so a run re-looks instead of reporting
        // freshness for six hours.
        val fakeLatest = ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            .takeIf { it }
            ?.let { activity.intent?.getIntExtra(FAKE_LATEST_EXTRA, 0) } ?: 0
        // The first run reads lookedAt as 0, so it always looks.
        if (fakeLatest == 0 && now - prefs.getLong("lookedAt", 0) < LOOK_EVERY_MS) return@silently
        // Stamped before fetching, so an offline or failed look still uses up the six-hour window.
        prefs.edit().putLong("lookedAt", now).apply()
        val main = Handler(Looper.getMainLooper())
        thread {
            silently {
                val json = if (fakeLatest > 0) {
                    """{"versionCode":$fakeLatest,"apkUrl":"https://$APK_HOST/android/app-$fakeLatest.apk"}"""
                } else {
                    fetch("https://$APK_HOST/android/version.json") ?: return@silently
                }
                // Only version codes above this build's produce an offer.
                val found = offer(BuildConfig.VERSION_CODE, json) ?: return@silently
                // A press on "Later" mutes that exact version for a day;
                // a newer one is offered immediately.
                val quietUntil = if (prefs.getInt("quietVersion", 0) == found.versionCode)
                    // The quiet window applies only to the version that was muted. A newer
                    // versionCode gets 0 and shows at once.
                    prefs.getLong("quietUntil", 0) else 0L
                if (fakeLatest == 0 && System.currentTimeMillis() < quietUntil) return@silently
                // The dialog must be built on the main thread. The activity may have finished by
                // then, which show checks.
                main.post { silently { show(activity, found) } }
            }
        }
    }

    // Bounded GET of the version file. Every failure (offline, timeout,
    // an oversized body) is a quiet null.
    private fun fetch(address: String): String? = runCatching {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        // A 3xx is not HTTP_OK, so a redirect yields null instead of being followed.
        connection.instanceFollowRedirects = false
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { readCapped(it, MAX_FILE_BYTES) }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    // Read at most limit bytes: null once the stream outgrows the cap. The
    // file behind the URL is third-party input, so an oversized body gets
    // cut off instead of consuming memory.
    fun readCapped(stream: InputStream, limit: Int): String? {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (true) {
            // Never asks for more than limit + 1 bytes in total. With limit 16384, after 16384
            // bytes one more byte is requested, and getting it means the body is oversized.
            val n = stream.read(chunk, 0, minOf(chunk.size, limit + 1 - buffer.size()))
            if (n < 0) return buffer.toString("UTF-8")
            buffer.write(chunk, 0, n)
            if (buffer.size() > limit) return null
        }
    }

    // The notice itself: a card in the app's own chrome (update_notice)
    // with two answers.
    private fun show(activity: Activity, found: Offer) {
        // The offer is posted from a background thread, so the activity may already be gone.
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.update_notice)
        dialog.window?.run {
            // Clear the default window frame behind the card background and
            // let the inset padding define the interaction zone.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // Example: at density 2.75, dp(24) is 66 px on each side.
            decorView.setPadding(activity.dp(24), 0, activity.dp(24), 0)
            // Let the window extend into the display cutout on short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes = attributes.also {
                    it.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
        dialog.findViewById<View>(R.id.update_download).setOnClickListener {
            // Each step is guarded separately, so a failed dismiss still opens the URL.
            silently { dialog.dismiss() }
            // Handing over to whatever answers the file's type: typically a
            // browser, possibly an installer.
            silently {
                // With no app able to open the URL, the exception is swallowed.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(found.apkUrl)))
            }
        }
        dialog.findViewById<View>(R.id.update_later).setOnClickListener {
            silently { dialog.dismiss() }
            silently {
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                    .putInt("quietVersion", found.versionCode)
                    .putLong("quietUntil", System.currentTimeMillis() + QUIET_FOR_MS)
                    .apply()
            }
        }
        dialog.show()
    }

    inline fun silently(block: () -> Unit) {
        // Swallows every Throwable, Errors included. Being inline, it lets return@silently leave
        // the block early.
        try { block() } catch (_: Throwable) {}
    }

    /**
     * Truncates rather than rounds.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private const val APK_HOST = "downloads.example"
    private const val PREFS = "update-check"
    const val FAKE_LATEST_EXTRA = "ellato.fakeLatestVersion"
    private const val LOOK_EVERY_MS = 6L * 60 * 60 * 1000
    private const val QUIET_FOR_MS = 24L * 60 * 60 * 1000
    const val MAX_FILE_BYTES = 16 * 1024
}
