/*
 * Reads the TV's power state string, falling back to "desconocido" when the response or its state
 * field is missing.
 */
package com.lanvovia.player.util

import kotlinx.serialization.json.jsonPrimitive

suspend fun LgWebOsClient.LgSession.queryPowerState(): String {
    val payload = request("ssap://com.webos.service.tvpower/power/getPowerState")
    return payload?.get("state")?.jsonPrimitive?.content ?: "desconocido"
}
