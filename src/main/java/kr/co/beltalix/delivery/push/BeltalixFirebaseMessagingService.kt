/*
 * Receives FCM callbacks: each refreshed token is cached and passed to PushTokenRegistrar, and
 * each incoming message becomes a system notification. onMessageReceived picks a title, a body and
 * a link from the notification or data payload. showNotification then builds a PendingIntent
 * through createLaunchIntent that reopens MainActivity, carrying the link as its data when one
 * exists. The default channel is ensured before posting, because the builder always targets that
 * channel id.
 */
package kr.co.beltalix.delivery.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kr.co.beltalix.delivery.MainActivity
import kr.co.beltalix.delivery.R

class BeltalixFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val LOG_TAG = "BeltalixPush"
        private const val KEY_TITLE = "title"
        private const val KEY_BODY = "body"
        private const val KEY_DEEP_LINK = "deep_link"
        private const val KEY_DEEP_LINK_ALT = "deeplink"
        private const val KEY_CLICK_ACTION = "click_action"
        private const val KEY_URL = "url"
    }

    /**
     * Updates the cache before registering, so later reads of FcmTokenCache.token match the value
     * handed to the registrar.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(LOG_TAG, "FCM token refreshed (길이=${token.length})")
        // 메모리+디스크 캐시에 보관
        FcmTokenCache.update(this, token)
        // 이미 로그인된 상태라면 즉시 서버에 토큰을 등록한다.
        PushTokenRegistrar.registerIfLoggedIn(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Runs on every message, not only at app start, so the channel exists even when this
        // service runs without MainActivity having been created.
        PushNotificationManager.ensureNotificationChannel(this)

        // title/body 결정 우선순위:
        //  1) notification 페이로드
        //  2) data 페이로드
        //  3) 둘 다 비면 기본값
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data[KEY_TITLE]
            ?: getString(R.string.fcm_default_notification_title)
        // Body falls back to an empty string, which showNotification treats as having no text. For
        // example, a data-only message {"title":"A"} gives title "A" and body "".
        val body = remoteMessage.notification?.body
            ?: remoteMessage.data[KEY_BODY]
            ?: ""
        // 딥 링크는 여러 data 키를 순서대로 확인한다.
        val url = remoteMessage.data[KEY_DEEP_LINK]
            ?: remoteMessage.data[KEY_DEEP_LINK_ALT]
            ?: remoteMessage.data[KEY_CLICK_ACTION]
            ?: remoteMessage.data[KEY_URL]

        // url stays null when none of the four keys is present, and createLaunchIntent then falls
        // back to a plain MainActivity intent.
        showNotification(title, body, url)
    }

    private fun showNotification(title: String, body: String, deepLink: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Android 13 이상에서 POST_NOTIFICATIONS 권한 부여 전이라면 UI 표시를 건너뛴다.
            Log.w(LOG_TAG, "POST_NOTIFICATIONS permission is not granted; skipping push UI.")
            // The message is dropped here and is not kept for a later retry.
            return
        }

        // The id is also the PendingIntent request code, so distinct notifications don't share one
        // PendingIntent, even when their intents are otherwise equal.
        val notificationId = nextNotificationId()
        val launchIntent = createLaunchIntent(deepLink)
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = getString(R.string.fcm_default_notification_channel_id)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // 본문이 있을 때만 setContentText 를 호출한다.
        if (body.isNotBlank()) {
            // BigTextStyle lets a long body expand past one line.
            builder.setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        // Posting with an id already shown replaces that notification, so two messages in the same
        // millisecond collapse into one.
        NotificationManagerCompat.from(this).notify(notificationId, builder.build())
    }

    private fun createLaunchIntent(deepLink: String?): Intent {
        // 딥 링크가 있으면 ACTION_VIEW 로 처리, 비어있으면 메인 진입 Intent 로 fallback.
        val viewUri = deepLink?.let(::toAbsoluteUrl)?.let { url ->
            runCatching { Uri.parse(url) }.getOrNull()
        }

        // setClass makes the view intent explicit, so the link always opens in MainActivity, which
        // reads it from dataString in onCreate or onNewIntent.
        val base = if (viewUri != null) {
            Intent(Intent.ACTION_VIEW, viewUri).setClass(this, MainActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }

        // 이미 MainActivity 가 있으면 위의 액티비티를 정리하고 기존 인스턴스를 재사용한다.
        return base.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    private fun toAbsoluteUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return if (raw.startsWith("/")) "https://app.example$raw" else raw
    }

    private fun nextNotificationId(): Int {
        // The modulo keeps the result within Int range and non-negative, so ids repeat once the
        // millisecond count passes each multiple of Int.MAX_VALUE.
        return (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    }
}
