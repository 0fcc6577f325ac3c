/*
 * Resets Firebase and the in-memory FCM token and optionally lists FcmStandIn. Firebase is started
 * through FirebaseInitProvider only after that, so the provider finds the listing.
 */
package kr.co.beltalix.delivery

import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import kr.co.beltalix.delivery.push.FcmTokenCache
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.FcmStandIn

/** Starts the app's Firebase as Android does, after clearing what outlives a test in the sandbox. */
fun startApp(withFcmStandIn: Boolean = false) {
    FirebaseApp.clearInstancesForTest()
    clearTokenMemory()
    if (withFcmStandIn) FcmStandIn.install(RuntimeEnvironment.getApplication())
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "kr.co.beltalix.delivery.firebaseinitprovider")
}

/** Forgets the in-memory token, as a new process would; the stored one stays. */
fun clearTokenMemory() {
    // Passing null as the target works only because token is a static field.
    FcmTokenCache::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
}

fun MainActivity.webView(): WebView = findViewById(R.id.webView)
