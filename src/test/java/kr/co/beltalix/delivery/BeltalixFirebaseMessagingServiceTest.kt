/*
 * Robolectric tests of the messaging service: incoming messages become notifications, a tap opens
 * the message's deep link in MainActivity, and a new token reaches an HTTP server only after
 * login. receive() builds a fresh service for each message and returns only the notification that
 * message added. The token test runs the server as a separate JVM process and reads its output
 * line by line, first for the port and then for what the server recorded.
 */
package kr.co.beltalix.delivery

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import com.google.firebase.messaging.RemoteMessage
import kr.co.beltalix.delivery.push.BeltalixFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BeltalixFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun receive(vararg entries: Pair<String, String>): Notification? {
        val service = Robolectric.buildService(BeltalixFirebaseMessagingService::class.java).create().get()
        val before = notifications
        service.onMessageReceived(RemoteMessage(Bundle().apply { entries.forEach { (k, v) -> putString(k, v) } }))
        SystemClock.sleep(1) // notification ids come from the clock
        // Subtracting the earlier list leaves only the new notification. singleOrNull gives null
        // when none or more than one was posted, and the denied-permission check relies on that
        // null.
        return (notifications - before.toSet()).singleOrNull()
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun messageBecomesNotificationOnDefaultChannelWhilePermitted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        val data = receive("title" to "Order", "body" to "Your order is on its way")!!
        assertEquals(app.getString(R.string.fcm_default_notification_channel_id), data.channelId)
        assertEquals("Order", data.title)
        assertEquals("Your order is on its way", data.text)

        // With gcm.n.e set, the test expects the gcm.n.title and gcm.n.body entries to win over
        // the plain title entry.
        val payloadFirst = receive("gcm.n.e" to "1", "gcm.n.title" to "Payload", "gcm.n.body" to "From payload", "title" to "Data")!!
        assertEquals("Payload", payloadFirst.title)
        assertEquals("From payload", payloadFirst.text)

        val empty = receive()!!
        assertEquals(app.getString(R.string.fcm_default_notification_title), empty.title)
        assertEquals(null, empty.text)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(null, receive("title" to "Hidden"))
    }

    @Test
    fun tappedNotificationOpensItsDeepLinkElseTheStartPage() {
        startApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // savedIntent is the Intent held by the notification's PendingIntent, so starting an
        // activity with it replays what a tap delivers.
        val tap = shadowOf(receive("deep_link" to "/orders/42")!!.contentIntent).savedIntent

        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://app.example/orders/42", shadowOf(opened.webView()).lastLoadedUrl)

        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(running.get().webView())
        assertEquals("https://app.example", webView.lastLoadedUrl)
        // An activity that is already running must also load the link on newIntent, replacing the
        // start page in the same WebView.
        running.newIntent(tap)
        assertEquals("https://app.example/orders/42", webView.lastLoadedUrl)
    }

    @Test
    fun newTokenReachesTheServerOnlyOnceLoggedIn() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/ServiceSite.java", "0").redirectErrorStream(true).start()
        try {
            val output = server.inputStream.bufferedReader()
            // Each read runs on another thread with a 60-second limit, so a server that prints
            // nothing fails the test instead of hanging it.
            val nextLine = { CompletableFuture.supplyAsync { output.readLine() }.get(60, TimeUnit.SECONDS) }
            // The port is the text after the last space of the first line. The property then
            // points PushTokenRegistrar at the local server.
            System.setProperty("beltalix.server", "http://127.0.0.1:" + nextLine().substringAfterLast(' '))
            val service = Robolectric.buildService(BeltalixFirebaseMessagingService::class.java).create().get()

            service.onNewToken("token-before-login")
            CookieManager.getInstance().setCookie("https://app.example", "SESSION=abc")
            // The next line must record only the post-login token, because the first call finds no
            // cookie and sends nothing.
            service.onNewToken("token-after-login")

            assertEquals("recorded token token-after-login platform ANDROID for session SESSION=abc", nextLine())
        } finally {
            // Clearing the property and killing the process in finally keeps later tests from
            // posting to a server that is gone.
            System.clearProperty("beltalix.server")
            server.destroy()
        }
    }
}
