/*
 * Filters incoming push data messages by their type field and forwards accepted ones to
 * PdiShowHelper for display.
 */
package com.lanvovia.player.util

import android.content.Context

object PdiFcmBridge {
    private val ACCEPTED_TYPES = setOf(
        "pdi_show",
        "bring_to_front",
        "refresh_playlists",
        "alert",
        "chat",
        ""
    )

    fun handleDataMessage(context: Context, data: Map<String, String>) {
        val type = data["type"].orEmpty()
        // A missing or empty type is accepted; only an unknown non-empty type is logged and
        // dropped.
        if (type.isNotEmpty() && type !in ACCEPTED_TYPES) {
            DiagnosticLog.i("pdi-fcm", "ignored type=$type")
            return
        }
        val payload = PdiShowHelper.payloadFromMap(data)
        PdiShowHelper.show(context, payload)
    }
}
