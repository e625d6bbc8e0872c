package com.ellato.app

import java.io.IOException
import java.net.CookieHandler
import java.net.URI

// Wraps the default cookie handler so that cookies are sent and stored
// only for URLs that PageDownloads.sendsCookies allows for the app's
// origin; every other request gets no cookies and stores none.
class CookieScope(
    private val delegate: CookieHandler,
    private val appOrigin: String,
) : CookieHandler() {
    /**
     * A refused URL gets an empty map, so no Cookie header is added to the request.
     */
    @Throws(IOException::class)
    override fun get(uri: URI, requestHeaders: Map<String, List<String>>): Map<String, List<String>> =
        if (PageDownloads.sendsCookies(uri.toString(), appOrigin)) delegate.get(uri, requestHeaders)
        else emptyMap()

    @Throws(IOException::class)
    override fun put(uri: URI, responseHeaders: Map<String, List<String>>) {
        // Set-Cookie headers from refused URLs are dropped, not stored.
        if (PageDownloads.sendsCookies(uri.toString(), appOrigin)) delegate.put(uri, responseHeaders)
    }

    companion object {
        // Wraps the current default handler; does nothing if there is
        // none or it is already wrapped.
        fun install(appOrigin: String) {
            val current = CookieHandler.getDefault() ?: return
            // A later install with a different appOrigin is ignored; the first origin stays in
            // force.
            if (current is CookieScope) return
            CookieHandler.setDefault(CookieScope(current, appOrigin))
        }
    }
}
