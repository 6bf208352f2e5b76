/*
 * Keeps a single push token in private shared preferences and reads it back.
 */
package com.lanvovia.player.util

import android.content.Context

object PdiFcmTokenStore {
    private const val PREFS = "pdi_fcm"
    private const val KEY_TOKEN = "fcm_token"

    fun save(context: Context, token: String) {
        // Blank tokens are ignored, so an already saved token is not overwritten; apply() writes
        // asynchronously.
        if (token.isBlank()) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
        DiagnosticLog.i("pdi-fcm", "token saved len=${token.length}")
    }

    /**
     * Returns null both when nothing is stored and when the stored value is blank.
     */
    fun get(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
}
