package com.ellato.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeepLinkTest : ShellTest() {
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun linksOnTheServersHostOpenInTheWebView() {
        val controller = start(view("https://app.example/orders/7"))
        val webView = shadowOf(controller.get().webView)
        assertEquals("https://app.example/orders/7", webView.lastLoadedUrl)

        for (other in listOf(
            "https://other.example/x", "https://app.example:8443/x", "http://app.example/x", "https://me@app.example/x",
        )) {
            controller.newIntent(view(other))
            assertEquals(other, "https://app.example/orders/7", webView.lastLoadedUrl)
        }
        controller.newIntent(view("https://app.example/chat"))
        assertEquals("https://app.example/chat", webView.lastLoadedUrl)
    }
}
