/*
 * Clears the stored TV pairing credentials through SettingsStore, then blanks the three in-memory
 * key states and sets a status message.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import com.lanvovia.player.data.SettingsStore

internal suspend fun tvRemoteBetaClearCredentials(
    settings: SettingsStore,
    lgClientKey: MutableState<String>,
    lgIpKeycode: MutableState<String>,
    samsungToken: MutableState<String>,
    status: MutableState<String>,
) {
    // Runs first and suspends; if it throws, the in-memory keys and status stay unchanged.
    settings.clearTvPairingCredentials()
    lgClientKey.value = ""
    lgIpKeycode.value = ""
    samsungToken.value = ""
    status.value = "Credenciales borradas"
}
