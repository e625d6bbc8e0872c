/*
 * Starts MainActivity under Robolectric and checks what the first launch sets up. The checks cover
 * the loaded start URL, the user agent suffix, the splash hold on drawing and its 4 s timeout, and
 * the two absent JavaScript interfaces. They also cover the replaced notification channels and
 * their sounds, the orientation lock and the text zoom taken from the font scale. The helpers that
 * clamp the zoom and normalise the config are then checked directly, without starting an activity.
 */
package com.ellato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// Also the README's start: prints what the app shows.
class StartTest : ShellTest() {
    @Test
    fun startsWithTheBundledConfig() {
        // The legacy channel is created before start, so the later null check proves that startup
        // deletes an existing channel.
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(
            NotificationChannel(PushSetup.LEGACY_CHANNEL_ID, "old", NotificationManager.IMPORTANCE_HIGH),
        )
        RuntimeEnvironment.setFontScale(1.15f)
        val activity = start().get()
        val loaded = shadowOf(activity.webView).lastLoadedUrl
        val agent = activity.webView.settings.userAgentString
        println("loaded: $loaded")
        println("user agent: $agent")
        // The splash holds back every draw while it covers the page.
        val covered = activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, so true means
        // the splash is still covering the page.
        println("splash: ${if (covered) "covering until ready or 4 s" else "lifted"}")
        assertEquals("https://app.example/home", loaded)
        assertTrue(agent.endsWith(" EllatoBuild/2 EllatoApk/1"))
        assertTrue(covered)
        // Without a ready from the page, the cover lifts after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_001))
        assertFalse(activity.window.decorView.viewTreeObserver.dispatchOnPreDraw())
        assertNull(shadowOf(activity.webView).getJavascriptInterface("CapacitorCookiesAndroidInterface"))
        assertNull(shadowOf(activity.webView).getJavascriptInterface("CapacitorHttpAndroidInterface"))

        assertNull(notifications.getNotificationChannel(PushSetup.LEGACY_CHANNEL_ID))
        // Each app channel carries its own sound: a bundled raw resource for one and the system
        // default for the other.
        assertEquals(
            Uri.parse("android.resource://com.ellato.app/raw/good_vibe"),
            notifications.getNotificationChannel("ellato_good_vibe").sound,
        )
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("ellato_system").sound)
        // With the default phone qualifiers the activity locks portrait; the sw600dp test below
        // expects no lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(115, activity.webView.settings.textZoom)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletsRotateFreely() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start().get().requestedOrientation)
    }

    @Test
    fun textZoomStaysBetween100And125() {
        // The zoom is clamped: a 0.85 scale rises to the floor of 100, a 2 scale drops to the cap
        // of 125, and NaN falls back to 100.
        assertEquals(100, MainActivity.textZoomPercent(0.85f))
        assertEquals(125, MainActivity.textZoomPercent(2f))
        assertEquals(100, MainActivity.textZoomPercent(Float.NaN))
    }

    @Test
    fun configNormalisesTheServerUrlAndStartPath() {
        // bareOrigin strips trailing slashes, and startPath adds the leading slash only when it is
        // missing.
        assertEquals("https://app.example", ShellConfig.bareOrigin("https://app.example//"))
        assertEquals("/home", ShellConfig.startPath("home"))
        assertEquals("/home", ShellConfig.startPath("/home"))
    }
}
