/*
 * Starts Firebase for the app and saves the current messaging token; when Firebase cannot be set
 * up, it logs a warning and returns before any token is requested.
 */
package com.lanvovia.player.fcm

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PdiFcmTokenStore

object PdiFirebase {
    fun init(app: Application) {
        val firebaseApp = runCatching {
            FirebaseApp.initializeApp(app)
        }.onFailure { t ->
            DiagnosticLog.w("pdi-fcm", "FirebaseApp.initializeApp failed", t)
        }.getOrNull()

        // A null result is not fatal by itself: setup continues if a FirebaseApp is already
        // registered.
        if (firebaseApp == null && FirebaseApp.getApps(app).isEmpty()) {
            DiagnosticLog.w("pdi-fcm", "Firebase not configured (missing google-services resources?)")
            return
        }

        // A failure while enabling auto-init is ignored.
        runCatching {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true)
        }

        // The token arrives asynchronously; on success it is stored, and on failure it is only
        // logged.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { tok ->
                PdiFcmTokenStore.save(app, tok)
            }
            .addOnFailureListener { t ->
                DiagnosticLog.w("pdi-fcm", "getToken failed", t)
            }
    }
}
