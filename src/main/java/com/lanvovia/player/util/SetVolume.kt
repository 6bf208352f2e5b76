/*
 * Sets the TV volume and returns the session's client key.
 */
package com.lanvovia.player.util

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun LgWebOsClient.LgSession.setVolume(volume: Int): String {
    // Out-of-range values are clamped, so 150 sends 100 while the log still shows 150.
    request("ssap://audio/setVolume", buildJsonObject { put("volume", volume.coerceIn(0, 100)) })
    DiagnosticLog.i("lgwebos", "setVolume OK volume=$volume")
    return sessionClientKey
}
