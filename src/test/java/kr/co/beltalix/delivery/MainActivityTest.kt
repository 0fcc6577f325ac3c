/*
 * Robolectric tests of MainActivity: what a launch sets up, which URLs stay in the WebView,
 * pull-to-refresh and back handling, and when a page receives the JavaScript bridge carrying the
 * FCM token. Each test goes through startApp, so Firebase and the in-memory token start fresh.
 * request() builds a minimal WebResourceRequest in which only the URL and the main-frame flag
 * vary.
 */
package kr.co.beltalix.delivery

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kr.co.beltalix.delivery.push.FcmTokenCache
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(withFcmStandIn: Boolean = false): MainActivity {
        startApp(withFcmStandIn)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsServiceSiteWithChannelAndAsksForNotifications() {
        val activity = start()
        val webView = activity.webView()

        assertEquals("https://app.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        val channelId = activity.getString(R.string.fcm_default_notification_channel_id)
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId))
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun onlyMainFrameLinksToOtherHostsOpenInAnotherApp() {
        val activity = start()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities() // the permission request

        // Returning false lets the WebView load the URL itself. Pages on the service host stay in
        // the app, and subframes from other hosts are not intercepted, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/orders", true)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://maps.example/frame", false)))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A main-frame link to another host is kept out of the WebView (true) and handed on as an
        // ACTION_VIEW intent with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/place", true)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maps.example/place", started.dataString)

        // No app for the link: the failure is logged and the link still stays out of the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, Robolectric throws when no activity matches the intent. This
        // call must survive that failure and still return true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/none", true)))
        assertTrue(ShadowLog.getLogsForTag("DeliveryPush").any { it.msg.contains("https://maps.example/none") })
    }

    @Test
    fun pullReloadsAndBackGoesBackElseFinishes() {
        val activity = start()
        val webView = shadowOf(activity.webView())
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

        // The listener is read by reflection from the private field mListener, so a refresh can be
        // fired without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, webView.reloadInvocations)

        // setCanGoBack fakes the WebView's history. With history, back goes back once and the
        // activity stays; without it, back finishes the activity.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyHttpsServicePagesGetTheBridgeWithTheCachedToken() {
        startApp()
        // The token is stored and then dropped from memory, so the activity can only build the
        // bridge from the stored copy.
        FcmTokenCache.update(RuntimeEnvironment.getApplication(), "cached-token")
        clearTokenMemory()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // Neither plain http on the service host nor https on another host may get a script
        // evaluated.
        client.onPageFinished(webView, "http://app.example/orders")
        client.onPageFinished(webView, "https://maps.example/")
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        client.onPageFinished(webView, "https://app.example/orders")
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The script defines a global object whose methods return the token and the platform as
        // quoted string literals.
        assertTrue(script.startsWith("window.BeltalixDelivery = {"))
        assertTrue(script.contains("return \"cached-token\";") && script.contains("return \"ANDROID\";"))
    }

    @Test
    fun tokenFromFcmIsCachedKeptAcrossLaunchesAndAppliedToTheOpenPage() {
        val activity = start(withFcmStandIn = true)
        // Idling the main looper runs what the launch posted to it, such as the token task's
        // callbacks, before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val token = FcmTokenCache.token
        assertNotNull(token)
        // JSONObject.quote gives the token in the same quoted form the script embeds.
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains(JSONObject.quote(token)))

        // Dropping the memory copy and calling init again imitates a new launch, and the token
        // must come back unchanged from storage.
        clearTokenMemory()
        FcmTokenCache.init(RuntimeEnvironment.getApplication())
        assertEquals(token, FcmTokenCache.token)
    }
}
