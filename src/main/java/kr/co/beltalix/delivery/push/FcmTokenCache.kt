/*
 * Keeps the latest FCM token in a volatile field backed by private SharedPreferences, so the
 * service and the activity read one value.
 */
package kr.co.beltalix.delivery.push

import android.content.Context
import android.content.SharedPreferences

object FcmTokenCache {

    private const val PREFS_NAME = "fcm_token_cache"
    private const val KEY_TOKEN = "fcm_token"

    @Volatile
    var token: String? = null
        private set

    fun init(context: Context) {
        // Loads from disk only while memory is empty, so a token set by update is never
        // overwritten.
        if (token == null) {
            token = prefs(context).getString(KEY_TOKEN, null)
        }
    }

    fun update(context: Context, newToken: String) {
        token = newToken
        prefs(context).edit().putString(KEY_TOKEN, newToken).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
