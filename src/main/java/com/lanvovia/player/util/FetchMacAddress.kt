/*
 * Asks the TV's connection manager for its wired and Wi-Fi details and returns one usable MAC
 * address, or null when the request or both addresses fail.
 */
package com.lanvovia.player.util

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun LgWebOsClient.LgSession.fetchMacAddress(): String? {
    val payload = requestOptional("ssap://com.webos.service.connectionmanager/getinfo") ?: return null
    val wired = payload["wiredInfo"]?.jsonObject?.get("macAddress")?.jsonPrimitive?.content?.trim()
        .orEmpty()
    val wifi = payload["wifiInfo"]?.jsonObject?.get("macAddress")?.jsonPrimitive?.content?.trim()
        .orEmpty()
    // Wired is checked before Wi-Fi, so it wins when both pass isValidMac; only the chosen one is
    // normalized.
    return listOf(wired, wifi)
        .firstOrNull { WakeOnLanHelper.isValidMac(it) }
        ?.let { WakeOnLanHelper.normalizeMac(it) }
}
