/*
 * Creates the app's default notification channel, with its id, name and description taken from
 * string resources. MainActivity and the messaging service both call it before posting to that
 * channel.
 */
package kr.co.beltalix.delivery.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import kr.co.beltalix.delivery.R

object PushNotificationManager {
    /**
     * Android 8.0+ 에서는 알림 채널이 필요하므로, 기본 알림 채널이 없으면 생성한다.
     */
    fun ensureNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Without a manager, creation is skipped silently.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channelId = context.getString(R.string.fcm_default_notification_channel_id)
        // An existing channel is left untouched, so repeated calls cost only this lookup.
        if (manager.getNotificationChannel(channelId) != null) return

        val channel = NotificationChannel(
            channelId,
            context.getString(R.string.fcm_default_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.fcm_default_notification_channel_description)
        }
        manager.createNotificationChannel(channel)
    }
}
