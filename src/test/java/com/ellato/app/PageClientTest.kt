package com.ellato.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageClientTest : ShellTest() {
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun nativePathsAreRefusedAndTheErrorPageReloads() {
        val activity = start().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient

        val refused = client.shouldInterceptRequest(webView, request("https://app.example/_capacitor_file_/data/x"))!!
        assertEquals(403, refused.statusCode)
        assertEquals(-1, refused.data.read())

        webView.loadUrl("https://app.example/orders")
        assertTrue(client.shouldOverrideUrlLoading(webView, request(activity.bridge.errorUrl)))
        idle()
        assertEquals("https://app.example/home", shadowOf(webView).lastLoadedUrl)

        // Our signed files stay in the WebView; another host's plain link leaves it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://files.example/a.pdf?signature=s1")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://files.example/a.pdf")))
    }
}
