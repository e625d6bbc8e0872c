package com.ellato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Tracks Ellato's unread count and shows it on the app's launcher icon
 * while the app is away, through a silent carrier notification.
 * [setCount] just remembers the number; [showWhileAway] puts the
 * carrier up, and stands down when another notification is already
 * showing or notifications are off.
 */
object IconBadge {
    const val CHANNEL_ID = "unread"
    private const val CARRIER_TAG = "ellato-unread"
    private const val CARRIER_ID = 1

    @Volatile
    var lastCount: Int? = null
        private set

    /** Record a count; at zero or below, clear every notification instead. */
    @Synchronized
    fun setCount(context: Context, count: Int) {
        if (count <= 0) clearAll(context) else lastCount = count
    }

    /** Cancel every Ellato notification — the carrier and any other. */
    @Synchronized
    fun clearAll(context: Context) {
        lastCount = 0
        NotificationManagerCompat.from(context).cancelAll()
    }

    /** Put the carrier notification up while the app is in the background. */
    @Synchronized
    fun showWhileAway(context: Context) {
        val count = lastCount ?: return
        val manager = NotificationManagerCompat.from(context)
        if (!shouldCarry(count, othersShowing(context), manager.areNotificationsEnabled())) return
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_unread)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.unread_badge_text, count))
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    PendingIntent.getActivity(
                        context, 0, it, PendingIntent.FLAG_IMMUTABLE,
                    )
                },
            )
            .build()
        try {
            manager.notify(CARRIER_TAG, CARRIER_ID, notification)
        } catch (_: SecurityException) {
            // Not allowed to post notifications; skip the carrier.
        }
    }

    /** Cancel the carrier when the app comes back to the screen. */
    fun hideCarrier(context: Context) {
        NotificationManagerCompat.from(context).cancel(CARRIER_TAG, CARRIER_ID)
    }

    /** Is any notification other than our carrier currently showing? */
    private fun othersShowing(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return manager.activeNotifications.any { it.tag != CARRIER_TAG }
    }

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.unread_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setShowBadge(true)
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    /** The gate: a positive count, permission, and no other notification already showing. */
    fun shouldCarry(count: Int, otherNotesShowing: Boolean, notificationsAllowed: Boolean): Boolean =
        count > 0 && notificationsAllowed && !otherNotesShowing
}
