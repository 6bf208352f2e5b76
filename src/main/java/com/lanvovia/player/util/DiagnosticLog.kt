package com.lanvovia.player.util

import android.util.Log

/** The app's log: every line goes to logcat under "Player/<tag>". */
object DiagnosticLog {
    fun i(tag: String, message: String, error: Throwable? = null) {
        Log.i("Player/$tag", message, error)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w("Player/$tag", message, error)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e("Player/$tag", message, error)
    }
}
