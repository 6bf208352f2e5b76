/*
 * Forwards a raw request, substituting an empty JSON object when no payload is given.
 */
package com.lanvovia.player.util

import kotlinx.serialization.json.JsonObject

suspend fun LgWebOsClient.LgSession.sendRequest(uri: String, payload: JsonObject?): JsonObject? {
    return request(uri, payload ?: JsonObject(emptyMap()))
}
