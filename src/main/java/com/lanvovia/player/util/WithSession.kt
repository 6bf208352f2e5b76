/*
 * Opens a session with a stored client key, registers it before the given deadline, then runs the
 * block on it and returns its result.
 */
package com.lanvovia.player.util

import android.content.Context

suspend fun <T> LgWebOsSocketTransport.withSession(
    context: Context,
    clientKey: String,
    deadline: Long,
    block: suspend LgWebOsClient.LgSession.() -> T,
): T {
    val session = LgWebOsClient.LgSession(context, this, clientKey)
    // The block is called only after register returns.
    session.register(deadline)
    return session.block()
}
