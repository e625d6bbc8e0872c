package com.ellato.app

import android.content.Intent
import java.net.URI

object AppLinks {
    // A VIEW intent narrowed to the one shape it is allowed to open:
    // https, the server origin's host, default port, no userinfo, and a
    // path starting with '/'. The page gets the URL's ASCII form.
    // Anything else - another action, a missing or unparseable URL or
    // origin, another scheme, host or port, userinfo, a missing or
    // relative path - gives null.
    fun pageToOpen(action: String?, data: String?, serverOrigin: String?): String? {
        if (action != Intent.ACTION_VIEW || data == null || serverOrigin == null) return null
        val url = parse(data) ?: return null
        // Only the origin's host is used; its scheme and port are never checked.
        val host = parse(serverOrigin)?.host ?: return null
        // A port of -1 means none was written, so even an explicit :443 is refused. Hosts must
        // match exactly, including letter case.
        if (url.scheme != "https" || url.host != host || url.port != -1 || url.rawUserInfo != null) return null
        if (!(url.rawPath ?: "").startsWith("/")) return null
        return url.toASCIIString()
    }

    fun parse(value: String): URI? = try {
        URI(value)
    } catch (e: Exception) {
        null
    }
}
