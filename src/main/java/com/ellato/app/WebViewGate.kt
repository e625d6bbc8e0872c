package com.ellato.app

object WebViewGate {
    const val FORCE_OLD_WEBVIEW_EXTRA = "ellato.forceOldWebView"
    const val WEBVIEW_STORE_URI = "market://details?id=com.google.android.webview"
    const val WEBVIEW_STORE_WEB_URL =
        "https://play.google.com/store/apps/details?id=com.google.android.webview"

    // The app may open when the listener is supported, unless a debuggable
    // build is explicitly launched with the force-old flag.
    fun mayOpenApp(listenerSupported: Boolean, debuggable: Boolean, forcedOld: Boolean): Boolean =
        listenerSupported && !(debuggable && forcedOld)

}
