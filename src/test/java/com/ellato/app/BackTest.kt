package com.ellato.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackTest : ShellTest() {
    // Back from the last of these pages: goes back, or leaves the activity.
    private fun back(vararg pages: String): Pair<Int, Boolean> {
        val activity = start().get()
        val webView = shadowOf(activity.webView)
        pages.forEach { webView.pushEntryToHistory(it.replace("ERROR", activity.bridge.errorUrl)) }
        activity.onBackPressedDispatcher.onBackPressed()
        return webView.goBackInvocations to activity.isFinishing
    }

    @Test
    fun backWalksThePageHistoryButNeverOverTheErrorPage() {
        assertEquals(1 to false, back("https://app.example/home", "https://app.example/orders"))
        assertEquals(0 to true, back("https://app.example/home"))
        assertEquals(0 to true, back("https://app.example/home", "ERROR"))
        assertEquals(0 to true, back("ERROR", "https://app.example/home"))
    }
}
