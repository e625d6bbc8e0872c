/*
 * Forces MainActivity onto the old-WebView gate through an intent extra and checks the update
 * screen it shows instead of the bridge. The action button opens the store URI, or the web listing
 * once only that intent resolves. The retry button drops the forcing extra and recreates the
 * activity, which the controller then reports as a new instance.
 */
package com.ellato.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Robolectric's WebView lacks WEB_MESSAGE_LISTENER: the gate's case.
@RunWith(RobolectricTestRunner::class)
class WebViewGateTest {
    @Test
    fun anOldWebViewGetsTheUpdateScreen() {
        val intent = Intent().putExtra(WebViewGate.FORCE_OLD_WEBVIEW_EXTRA, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // bridge stays null: the gate shows its screen instead of setting up the bridge.
        assertNull(activity.bridge)
        assertNotNull(activity.findViewById(R.id.webview_update_title))

        activity.findViewById<View>(R.id.webview_update_action).performClick()
        assertEquals(WebViewGate.WEBVIEW_STORE_URI, shadowOf(activity).nextStartedActivity.dataString)

        // No app answers market: here; the web listing opens instead.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(WebViewGate.WEBVIEW_STORE_WEB_URL))
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            web,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } },
        )
        // With checkActivities on, Robolectric starts only intents that resolve, and only the web
        // listing intent was registered above.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<View>(R.id.webview_update_action).performClick()
        assertEquals(WebViewGate.WEBVIEW_STORE_WEB_URL, shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.webview_update_retry).performClick()
        // Retry removes the extra so the recreated activity is not forced onto the gate again.
        assertFalse(activity.intent.hasExtra(WebViewGate.FORCE_OLD_WEBVIEW_EXTRA))
        // Idling runs the recreation, after which the controller holds a new activity instance.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(activity, controller.get())
    }
}
