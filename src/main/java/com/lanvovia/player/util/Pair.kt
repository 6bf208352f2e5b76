/*
 * Runs a first-time pairing on an open transport, starting a session without a stored client key,
 * and maps the wait outcome to a ConnectResult.
 */
package com.lanvovia.player.util

import android.content.Context

suspend fun LgWebOsSocketTransport.pair(context: Context): LgWebOsClient.ConnectResult {
    val session = LgWebOsClient.LgSession(context, this, null)
    val deadline = System.currentTimeMillis() + 90_000
    val wait = session.waitForPairing(context, deadline)
    // A returned key takes priority over tvPrompted; Failed is reached only when neither is set.
    return when {
        wait.clientKey.isNotBlank() -> LgWebOsClient.ConnectResult.Paired(wait.clientKey)
        wait.tvPrompted -> LgWebOsClient.ConnectResult.PromptRequired
        else ->
            LgWebOsClient.ConnectResult.Failed(
                "La TV no respondió al register. Comprueba IP, red y «LG Connect Apps» activado.",
            )
    }
}
