package kr.co.beltalix.delivery

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import kr.co.beltalix.delivery.push.FcmTokenCache
import kr.co.beltalix.delivery.push.PushNotificationManager
import kr.co.beltalix.delivery.push.PushTokenRegistrar
import org.json.JSONObject

/**
 * Hosts the service site in a WebView and exposes window.BeltalixDelivery (FCM token and
 * platform) to pages on the service origin.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val LOG_TAG = "DeliveryPush"
    }

    private lateinit var webView: WebView

    // DOCUMENT_START_SCRIPT 로 붙인 핸들 — 토큰 갱신 시 제거 후 새 코드로 다시 등록한다.
    private var bridgeScript: ScriptHandler? = null
    // window.BeltalixDelivery 를 정의하는 브릿지 스크립트 본문(script handler 가 없는 단말의 onPageFinished 폴백용)
    private var bridgeScriptSource: String? = null

    // 본 서비스 호스트. 이 호스트만 WebView 안에서 연다.
    private val serviceHost = Uri.parse("https://app.example").host

    // Android 13+ 푸시 알림 권한 요청 런처. 결과는 로그로만 남긴다.
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Log.i(LOG_TAG, "POST_NOTIFICATIONS granted=$granted")
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 푸시 수신 채널 준비: Android 8+ 에서는 채널이 먼저 있어야 통지된다.
        PushNotificationManager.ensureNotificationChannel(this)

        // 앱 시작 시점에 한 번 권한 요청.
        ensureNotificationPermission()

        // 캐시된 FCM 토큰을 먼저 메모리로 로드(FCM SDK 응답 전에도 JS 가 토큰을 받도록)
        FcmTokenCache.init(this)

        // 로그인 세션(쿠키) 유지를 위해 쿠키 허용을 명시한다.
        CookieManager.getInstance().setAcceptCookie(true)

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        webView = findViewById(R.id.webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        webView.webViewClient = object : WebViewClient() {
            // 본 서비스 호스트가 아닌 외부 링크는 WebView 안에서 열지 않고 단말의 연결 앱으로 위임한다.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // 메인 프레임이 아닌 요청은 그대로 WebView 가 처리한다.
                if (!request.isForMainFrame) return false
                // Only the host is compared, so a link on the service host stays in the WebView
                // whatever its scheme.
                if (uri.host == serviceHost) return false

                // startActivity throws when no app can handle the URI. The exception is only
                // logged, and true is still returned, so the external link never loads in the
                // WebView.
                val failure = runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.exceptionOrNull()
                if (failure != null) {
                    Log.w(LOG_TAG, "외부 링크 열기 실패: $uri", failure)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // DOCUMENT_START_SCRIPT 를 지원하지 않는 단말(→ bridgeScript == null)에서는
                // 매 페이지 로드 완료 시 브릿지를 다시 주입한다.
                if (bridgeScript == null && isServiceOrigin(url)) {
                    // This late injection runs after the page's own scripts, so code that runs
                    // during load sees no bridge on these devices.
                    bridgeScriptSource?.let { webView.evaluateJavascript(it, null) }
                }
                // 로그인 상태라면 서버로 토큰을 올린다.
                PushTokenRegistrar.registerIfLoggedIn(FcmTokenCache.token)
            }
        }

        // 캐시된 토큰으로 브릿지를 먼저 등록하고, FCM 에서 토큰을 받으면 다시 등록한다.
        installBridgeScript(FcmTokenCache.token)
        loadFcmToken()

        // 알림 탭으로 열렸다면 그 딥 링크를, 아니면 시작 페이지를 연다.
        webView.loadUrl(intent.dataString ?: "https://app.example")

        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
            // The spinner is cleared as soon as the reload starts, not when the page finishes.
            swipeRefreshLayout.isRefreshing = false
        }

        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) webView.goBack() else finish()
        }
    }

    /**
     * window.BeltalixDelivery 브릿지 스크립트를 주어진 토큰 기준으로 다시 정의·주입한다.
     * 지원 단말에서는 DOCUMENT_START_SCRIPT 로 서비스 Origin 에만 등록하고, 이미 열려 있는
     * 서비스 페이지에는 즉시 evaluateJavascript 로 반영한다.
     */
    private fun installBridgeScript(token: String?) {
        // JSONObject.quote escapes quotes and backslashes in the token so it cannot break the
        // script; a null token becomes an empty string literal.
        val script = """
            window.BeltalixDelivery = {
                getFcmToken: function() { return ${JSONObject.quote(token ?: "")}; },
                getPlatform: function() { return "ANDROID"; }
            };
        """.trimIndent()
        bridgeScriptSource = script

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // 이전 토큰으로 등록된 핸들을 제거한 뒤 새 스크립트로 교체한다.
            bridgeScript?.remove()
            bridgeScript = WebViewCompat.addDocumentStartJavaScript(
                webView, script, setOf("https://app.example")
            )
        } else {
            // 구형 단말 폴백은 위 webViewClient 의 onPageFinished 에서 처리한다.
            Log.w(LOG_TAG, "DOCUMENT_START_SCRIPT 미지원 — onPageFinished 늦은 주입으로 대체")
        }

        // A document-start script only affects later loads, so the page already open is updated
        // here.
        if (isServiceOrigin(webView.url)) {
            webView.evaluateJavascript(script, null)
        }
    }

    /** 본 서비스 호스트의 https 주소이면 true (브릿지 노출 대상). */
    private fun isServiceOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        // Both scheme and host must match; http on the same host gets no bridge.
        return uri.scheme == "https" && uri.host == serviceHost
    }

    /**
     * Android 13(API 33)+ 의 푸시 알림 권한이 부여되어 있는지 확인하고, 미부여 상태라면
     * 시스템 권한 다이얼로그를 띄운다.
     */
    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33, so older versions need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * FCM 토큰을 명시적으로 조회한다.
     *
     * 받으면:
     *  1) FcmTokenCache 값을 갱신
     *  2) 로그인된 상태라면 서버에 등록
     *  3) 액티비티가 살아 있으면 브릿지 스크립트를 새 토큰으로 재등록
     */
    private fun loadFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(LOG_TAG, "FCM 토큰 획득 실패", task.exception)
                return@addOnCompleteListener
            }
            FcmTokenCache.update(this, task.result)
            Log.i(LOG_TAG, "FCM 토큰 획득 완료 (길이=${task.result.length})")
            PushTokenRegistrar.registerIfLoggedIn(task.result)
            // 토큰을 반영해 브릿지를 다시 등록한다(이전 핸들은 제거된다).
            if (!isDestroyed && !isFinishing) {
                installBridgeScript(task.result)
            }
        }
    }

    // 실행 중인 MainActivity 로 전달된 알림 탭(SINGLE_TOP)도 그 딥 링크를 연다.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        webView.loadUrl(intent.dataString ?: "https://app.example")
    }

    override fun onDestroy() {
        // onCreate may have failed before webView was assigned.
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }
}
