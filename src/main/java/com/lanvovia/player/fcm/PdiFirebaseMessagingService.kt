/*
 * Handles incoming Firebase messages. New tokens are saved to PdiFcmTokenStore, and each message
 * becomes a string map that gets defaults filled in and is passed to PdiFcmBridge.
 */
package com.lanvovia.player.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PdiFcmBridge
import com.lanvovia.player.util.PdiFcmTokenStore

class PdiFirebaseMessagingService : FirebaseMessagingService() {
    @Deprecated("Deprecated in Java")
    override fun onNewToken(token: String) {
        PdiFcmTokenStore.save(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data.toMutableMap()
        // Notification title and body fill only missing or blank data keys, with a null value
        // stored as an empty string.
        message.notification?.let { n ->
            if (data["title"].isNullOrBlank()) data["title"] = n.title ?: ""
            if (data["body"].isNullOrBlank()) data["body"] = n.body ?: ""
        }
        // A message carrying a notification always has title and body keys by now, so only
        // data-less messages stop here.
        if (data.isEmpty()) {
            DiagnosticLog.i("pdi-fcm", "empty data message ignored")
            return
        }
        // A missing or blank type falls back to bring_to_front.
        if (data["type"].isNullOrBlank()) {
            data["type"] = "bring_to_front"
        }
        DiagnosticLog.i("pdi-fcm", "message keys=${data.keys.joinToString()}")
        PdiFcmBridge.handleDataMessage(this, data)
    }
}
