package com.ellato.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShellNavTest : ShellTest() {
    @Test
    fun thePageDrivesTheShell() {
        val activity = start().get()
        fun ok(method: String, options: JSONObject = JSONObject()) =
            activity.call("ShellNav", method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }

        ok("setTabs", JSONObject().put("badge", 3))
        assertEquals(3, IconBadge.lastCount)
        ok("clearNotifications")
        assertEquals(0, IconBadge.lastCount)
        ok("setSelected")
        ok("setSheet")

        val draws = activity.window.decorView.viewTreeObserver
        assertTrue(draws.dispatchOnPreDraw())
        ok("ready")
        assertFalse(draws.dispatchOnPreDraw())

        activity.webView.loadUrl("https://app.example/orders")
        ok("retry")
        idle()
        assertEquals("https://app.example/home", shadowOf(activity.webView).lastLoadedUrl)

        assertEquals("{}", ok("pushEnvironment").getJSONObject("data").toString())
        assertEquals("unavailable", ok("startStoreUpdate").getJSONObject("data").getString("result"))
        assertFalse(ok("requestReview").getJSONObject("data").getBoolean("asked"))
        assertEquals(2, activity.webView.settings.userAgentString.split("EllatoBuild/").size)
    }
}
