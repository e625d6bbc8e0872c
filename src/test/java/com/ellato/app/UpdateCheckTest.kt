/*
 * Exercises UpdateCheck both end to end and through its pure helpers. notice() starts the activity
 * with a faked latest version of 5 and waits for the update dialog. The first test then clicks its
 * buttons and checks the opened APK link or the snooze written to preferences. The second test
 * feeds JSON straight to offer and byte streams to readCapped.
 */
package com.ellato.app

import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateCheckTest : ShellTest() {
    /**
     * Polls up to 300 rounds of idle plus 10 ms sleep, about 3 s, because the dialog does not
     * exist right after start; the !! fails the test if it never appears.
     */
    private fun notice(): Dialog {
        start(Intent().putExtra(UpdateCheck.FAKE_LATEST_EXTRA, 5))
        repeat(300) { if (ShadowDialog.getLatestDialog() == null) { idle(); Thread.sleep(10) } }
        return ShadowDialog.getLatestDialog()!!
    }

    @Test
    fun aNewerBuildIsOfferedInTheNotice() {
        // The app is marked debuggable before notice() starts any activity, so both starts see the
        // flag.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        var card = notice()
        card.findViewById<View>(R.id.update_download).performClick()
        assertEquals(
            "https://downloads.example/android/app-5.apk",
            shadowOf(app).nextStartedActivity.dataString,
        )

        // Clearing the recorded dialogs makes the next poll wait for the second start's dialog
        // instead of returning the first.
        ShadowDialog.reset()
        card = notice()
        card.findViewById<View>(R.id.update_later).performClick()
        val prefs = app.getSharedPreferences("update-check", 0)
        assertEquals(5, prefs.getInt("quietVersion", 0))
        // "Later" snoozes version 5 until more than 23 hours from now (23 × 3,600,000 ms).
        assertTrue(prefs.getLong("quietUntil", 0) > System.currentTimeMillis() + 23 * 3_600_000L)
    }

    @Test
    fun onlyANewerBuildOnThePinnedHostIsOffered() {
        // The installed version is 2, so only versionCode 3 counts as newer; equal or lower
        // versions give null.
        fun offer(code: Int, url: String) = UpdateCheck.offer(2, """{"versionCode":$code,"apkUrl":"$url"}""")
        assertNotNull(offer(3, "https://downloads.example/a.apk"))
        // An explicit :443 is accepted like the default https port, while a different port,
        // another host or plain http is rejected.
        assertNotNull(offer(3, "https://downloads.example:443/a.apk"))
        assertNull(offer(2, "https://downloads.example/a.apk"))
        assertNull(offer(1, "https://downloads.example/a.apk"))
        assertNull(offer(3, "https://other.example/a.apk"))
        assertNull(offer(3, "https://downloads.example:8443/a.apk"))
        assertNull(offer(3, "http://downloads.example/a.apk"))
        assertNull(UpdateCheck.offer(2, "not json"))

        val limit = UpdateCheck.MAX_FILE_BYTES
        // A body of exactly the limit is returned whole; one byte more makes readCapped return
        // null.
        assertEquals(limit, UpdateCheck.readCapped("x".repeat(limit).byteInputStream(), limit)!!.length)
        assertNull(UpdateCheck.readCapped("x".repeat(limit + 1).byteInputStream(), limit))
    }
}
