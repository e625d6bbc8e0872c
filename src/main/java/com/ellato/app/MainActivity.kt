package com.ellato.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebViewClient

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

import kotlin.math.roundToInt

class MainActivity : BridgeActivity() {
    // The system splash covers every launch. It stays up until the
    // page signals it is ready or the hard cap runs out, and then
    // fades away.
    private var pageReady = false
    private var coverUntil = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val splash = installSplashScreen()
        coverUntil = SystemClock.uptimeMillis() + COVER_MAX_MS
        splash.setKeepOnScreenCondition {
            !pageReady && SystemClock.uptimeMillis() < coverUntil
        }
        splash.setOnExitAnimationListener { cover ->
            cover.view.animate()
                .alpha(0f)
                .setDuration(COVER_FADE_MS)
                .withEndAction { cover.remove() }
                .start()
        }
        // Registered before super.onCreate(), which builds the bridge.
        registerPlugin(ShellNavPlugin::class.java)
        registerPlugin(ShellFilePlugin::class.java)
        config = ShellConfig.load(this)
        super.onCreate(savedInstanceState)
        // Apply the orientation lock for the initial configuration too.
        holdPhonesUpright(resources.configuration)
        PushSetup.createChannels(this)
        val bridge = bridge ?: return

        followTextSize()

        // Passkeys: turn on WebAuthn support in the WebView when it
        // offers the feature, and log the resulting mode.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            val settings = bridge.webView.settings
            WebSettingsCompat.setWebAuthenticationSupport(
                settings,
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP,
            )
            Log.i(
                PASSKEY_LOG_TAG,
                "web authentication: support = " +
                    WebSettingsCompat.getWebAuthenticationSupport(settings),
            )
        } else {
            Log.i(PASSKEY_LOG_TAG, "web authentication: not supported by this WebView")
        }

        // Close Capacitor's cookie and HTTP JavaScript interfaces.
        bridge.webView.removeJavascriptInterface("CapacitorCookiesAndroidInterface")
        bridge.webView.removeJavascriptInterface("CapacitorHttpAndroidInterface")

        // File inputs open their chooser through PhotoChooserClient.
        bridge.webView.webChromeClient = PhotoChooserClient(bridge)

        // Cookie scope and downloads depend on the server URL, which
        // exists only once the bridge has been built.
        bridge.serverUrl?.let { server ->
            val bareOrigin = ShellConfig.bareOrigin(server)
            CookieScope.install(bareOrigin)
            PageDownloads(this, bareOrigin).install(bridge.webView)
        }

        // Keep the page clear of the system bars and keyboard. See PageInsets.
        val insets = PageInsets(this, bridge)
        insets.start()

        bridge.setWebViewClient(object : BridgeWebViewClient(bridge) {
            // Refuse requests to the bridge's own native paths with an
            // empty 403 before the bridge handles them.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = if (isNativeDoor(request.url.path)) {
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    HttpURLConnection.HTTP_FORBIDDEN,
                    "Forbidden",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            } else {
                super.shouldInterceptRequest(view, request)
            }

            // Re-apply the insets once the page has committed.
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                insets.reapply()
            }

            // A main-frame navigation to the error page reloads instead.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                if (request.isForMainFrame && request.url.toString() == bridge.errorUrl) {
                    bridge.reload()
                    return true
                }
                // Ellato's own signed files load in the WebView, where
                // the download handling picks them up.
                if (request.isForMainFrame &&
                    PageDownloads.isOurSignedFile(request.url.toString())
                ) {
                    return false
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        })

        // Back walks Ellato's page history when it can and leaves the
        // activity when it can't.
        onBackPressedDispatcher.addCallback(this, back)
    }

    override fun load() {
        // The WebView update gate: without the needed WebView feature
        // an update screen replaces the bridge load. Debug builds and
        // the override extra go through regardless.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val overridden = intent?.getBooleanExtra(WebViewGate.FORCE_OLD_WEBVIEW_EXTRA, false) == true
        val capable = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        if (WebViewGate.mayOpenApp(capable, debuggable, overridden)) {
            super.load()
        } else {
            showWebViewUpdate()
        }
    }

    // Update screen: one button opens the WebView listing in Google
    // Play, the other retries the load.
    private fun showWebViewUpdate() {
        pageReady = true // the gate screen replaces the splash
        setContentView(R.layout.webview_update)
        findViewById<View>(R.id.webview_update_action).setOnClickListener {
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(WebViewGate.WEBVIEW_STORE_URI)),
                )
            } catch (_: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(WebViewGate.WEBVIEW_STORE_WEB_URL),
                    ),
                )
            }
        }
        // Drop the override so the gate checks the WebView again.
        findViewById<View>(R.id.webview_update_retry).setOnClickListener {
            intent.removeExtra(WebViewGate.FORCE_OLD_WEBVIEW_EXTRA)
            recreate()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        followTextSize()
        holdPhonesUpright(newConfig)
    }

    // Tablets rotate freely; phones hold upright.
    private fun holdPhonesUpright(config: Configuration) {
        val wanted = if (config.smallestScreenWidthDp < TABLET_MIN_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (requestedOrientation != wanted) requestedOrientation = wanted
    }

    // The system font-size setting reaches the page through the
    // WebView's text zoom.
    private fun followTextSize() {
        bridge?.webView?.settings?.textZoom =
            textZoomPercent(resources.configuration.fontScale)
    }

    override fun onResume() {
        super.onResume()
        if (bridge != null) UpdateCheck.maybeLook(this)
    }

    // The page has something to show: the splash gives way.
    fun liftLaunchScreen() {
        pageReady = true
    }

    // Whether Ellato's own page has somewhere back to go: there must be
    // an earlier entry, and neither the current nor the previous entry
    // may be the error page.
    private fun canGoBackInPage(webView: WebView): Boolean {
        val history = webView.copyBackForwardList()
        val current = history.currentIndex
        val errorUrl = bridge?.errorUrl
        return current > 0 &&
            history.currentItem?.url != errorUrl &&
            history.getItemAtIndex(current - 1)?.url != errorUrl
    }

    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val webView = bridge?.webView
            if (webView != null && canGoBackInPage(webView)) {
                webView.goBack()
            } else {
                // Disabling before re-dispatching hands the press to
                // the activity's default handling.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }

    companion object {
        private const val PASSKEY_LOG_TAG = "EllatoPasskey"

        // Below this smallest width Ellato reads as a phone and keeps
        // the upright lock; at or above it, a tablet's free rotation.
        private const val TABLET_MIN_WIDTH_DP = 600

        // Paths served by Capacitor's own handlers — never Ellato page
        // paths.
        val NATIVE_DOORS = listOf(
            "/_capacitor_file_",
            "/_capacitor_content_",
            "/_capacitor_http_interceptor_",
            "/_capacitor_https_interceptor_",
        )

        fun isNativeDoor(path: String?): Boolean =
            NATIVE_DOORS.any { path?.startsWith(it) == true }

        // The system font-size factor as a textZoom percentage, kept
        // between 100 and TEXT_ZOOM_MAX; a non-finite factor gives 100.
        fun textZoomPercent(fontScale: Float): Int =
            ((if (fontScale.isFinite()) fontScale.coerceIn(1f, TEXT_ZOOM_MAX) else 1f) * 100).roundToInt()

        const val TEXT_ZOOM_MAX = 1.25f

        // Cover timing: the splash goes after this long even if the
        // page never signals, and fades out over COVER_FADE_MS.
        private const val COVER_MAX_MS = 4_000L
        private const val COVER_FADE_MS = 250L
    }
}
