package com.ellato.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// Also the README's start: prints what the app shows.
class StartTest : ShellTest() {
    @Test
    fun startsWithTheBundledConfig() {
        val activity = start().get()
        val loaded = shadowOf(activity.webView).lastLoadedUrl
        val agent = activity.webView.settings.userAgentString
        println("loaded: $loaded")
        println("user agent: $agent")
        // The splash holds back every draw while it covers the page.
        val covered = activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
        println("splash: ${if (covered) "covering until ready or 4 s" else "lifted"}")
        assertEquals("https://app.example/home", loaded)
        assertTrue(agent.endsWith(" EllatoBuild/2 EllatoApk/1"))
        assertTrue(covered)
    }

    @Test
    fun configNormalisesTheServerUrlAndStartPath() {
        assertEquals("https://app.example", ShellConfig.bareOrigin("https://app.example//"))
        assertEquals("/home", ShellConfig.startPath("home"))
        assertEquals("/home", ShellConfig.startPath("/home"))
    }
}
