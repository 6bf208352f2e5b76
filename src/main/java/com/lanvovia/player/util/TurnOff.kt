/*
 * Sends the power-off command, logs it, and returns the session's client key.
 */
package com.lanvovia.player.util

suspend fun LgWebOsClient.LgSession.turnOff(): String {
    request("ssap://system/turnOff")
    DiagnosticLog.i("lgwebos", "turnOff OK")
    return sessionClientKey
}
