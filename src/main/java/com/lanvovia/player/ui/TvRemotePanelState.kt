package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState
import com.lanvovia.player.data.TvBrand

// Reads and writes of the TV remote panel's Compose state, used by its suspend actions.

internal fun MutableState<TvBrand>.readTvBrand(): TvBrand = value

internal fun MutableState<String>.readTvIpStored(): String = value

internal fun MutableState<String>.readLgIpKeycode(): String = value

internal fun MutableState<String>.readSamsungToken(): String = value

internal fun MutableState<Boolean>.setBusy(busy: Boolean) {
    value = busy
}

internal fun MutableState<Boolean>.setSyncingConfig(syncing: Boolean) {
    value = syncing
}

internal fun MutableState<String>.setStatus(status: String) {
    value = status
}
