package com.ellato.app

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IconBadgeTest : ShellTest() {
    @Test
    fun theCarrierShowsTheCountWhileAway() {
        val controller = start()
        val manager = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(manager)
        fun away(): List<Int> {
            controller.pause().stop()
            return shown.allNotifications.map { it.number }.also { controller.restart().resume() }
        }
        controller.get().call("ShellNav", "setTabs", JSONObject().put("badge", 4))
        assertEquals(listOf(4), away())
        // Coming back removes it.
        assertEquals(emptyList<Int>(), shown.allNotifications.map { it.number })

        shown.setNotificationsEnabled(false)
        assertEquals(emptyList<Int>(), away())
        shown.setNotificationsEnabled(true)

        manager.notify(7, Notification.Builder(app, "ellato_system").setSmallIcon(R.drawable.ic_stat_unread).setNumber(1).build())
        assertEquals(listOf(1), away())
    }
}
