/*
 * Reports Paired when the session already holds a non-blank client key, otherwise PromptRequired,
 * without sending any request.
 */
package com.lanvovia.player.util

suspend fun LgWebOsClient.LgSession.probe(): LgWebOsClient.ConnectResult {
    return if (sessionClientKey.isNotBlank()) {
        LgWebOsClient.ConnectResult.Paired(sessionClientKey)
    } else {
        LgWebOsClient.ConnectResult.PromptRequired
    }
}
