package com.ellato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes

/**
 * Push configuration: the named sound channels created at startup and detection of an
 * optional Firebase configuration.
 */
object PushSetup {
    /** A notification channel with its display name and sound. */
    data class ToneChannel(
        val id: String,
        @StringRes val nameRes: Int,
        /// `res/raw` name without extension; null = the device's default notification sound.
        val rawSound: String?,
    )

    val TONE_CHANNELS = listOf(
        ToneChannel("ellato_good_vibe", R.string.notification_channel_good_vibe, "good_vibe"),
        ToneChannel("ellato_were_open", R.string.notification_channel_were_open, "were_open"),
        ToneChannel("ellato_the_bell", R.string.notification_channel_the_bell, "the_bell"),
        ToneChannel("ellato_system", R.string.notification_channel_system, null),
    )

    /// The old single channel, removed by createChannels.
    const val LEGACY_CHANNEL_ID = "bookings"

    /// Firebase is configured when the `google_app_id` string resource exists.
    fun firebaseConfigured(context: Context): Boolean =
        context.resources.getIdentifier("google_app_id", "string", context.packageName) != 0

    fun soundUri(context: Context, rawSound: String): Uri =
        Uri.parse("android.resource://${context.packageName}/raw/$rawSound")

    /// Creates the tone channels (API 26+) and deletes the legacy channel.
    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        for (channel in TONE_CHANNELS) {
            manager.createNotificationChannel(
                NotificationChannel(channel.id, context.getString(channel.nameRes), NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        setSound(
                            channel.rawSound
                                ?.let { soundUri(context, it) }
                                ?: Settings.System.DEFAULT_NOTIFICATION_URI,
                            attributes,
                        )
                    },
            )
        }
        manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
    }
}
