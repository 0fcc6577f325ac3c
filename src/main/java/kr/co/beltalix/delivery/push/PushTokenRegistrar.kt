/*
 * Sends the FCM token to the server's push-token endpoint, but only when the WebView's cookie
 * store holds a cookie for the service site. That cookie is forwarded as the request's Cookie
 * header. The token and cookie checks and the choice of server run on the caller's thread. The
 * POST runs on a new thread, so registerIfLoggedIn returns before any answer. Each call starts its
 * own thread, with no retry and no deduplication of repeated tokens.
 */
package kr.co.beltalix.delivery.push

import android.util.Log
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Registers the FCM token with the service's server once the user is logged in, that is, once the
 * WebView holds the service site's session cookie.
 */
object PushTokenRegistrar {

    private const val LOG_TAG = "BeltalixPush"
    private const val SERVICE_URL = "https://app.example"
    private const val REGISTER_PATH = "/api/push-token"
    // 서버 주소 설정: 시스템 속성 beltalix.server 가 있으면 그 주소로 보낸다(기본값은 서비스 사이트).
    private const val SERVER_PROPERTY = "beltalix.server"

    fun registerIfLoggedIn(token: String?) {
        if (token.isNullOrBlank()) return
        // 로그인 세션은 서비스 사이트의 쿠키로 유지된다. 쿠키가 없으면 로그인 전이므로 보내지 않는다.
        val cookie = CookieManager.getInstance().getCookie(SERVICE_URL)
        if (cookie.isNullOrBlank()) return
        // The property replaces only the scheme, host and port, and REGISTER_PATH is appended to
        // it as is. The cookie is still the one stored for the service site, even when the request
        // goes to another server.
        val server = System.getProperty(SERVER_PROPERTY) ?: SERVICE_URL

        // WebView 콜백(메인 스레드)에서 불리므로 네트워크 요청은 별도 스레드에서 보낸다.
        thread(name = "PushTokenRegistrar") {
            runCatching {
                val connection = URL(server + REGISTER_PATH).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Cookie", cookie)
                    val body = JSONObject().put("token", token).put("platform", "ANDROID").toString()
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // Reading responseCode waits for the server's answer and becomes the
                    // runCatching result. Any HTTP status, error codes included, is logged as a
                    // success; only exceptions reach onFailure.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            }.onSuccess { code ->
                Log.i(LOG_TAG, "push token registration answered HTTP $code")
            }.onFailure { error ->
                Log.w(LOG_TAG, "push token registration failed", error)
            }
        }
    }
}
