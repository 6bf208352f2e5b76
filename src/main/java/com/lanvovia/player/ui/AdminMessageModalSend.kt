package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun adminMessageModalSend(
    onSend: suspend (cleanMessage: String) -> Boolean,
    onClose: () -> Unit,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
    done: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Only leading and trailing whitespace is removed.
    val success = onSend(text.value.trim())
    // Reset before branching, so both outcomes clear it.
    sending.value = false
    if (success) {
        done.value = true
        text.value = ""
        // The done state stays visible 1,500 ms before onClose.
        delay(1500L)
        onClose()
    } else {
        error.value = "No se pudo enviar el mensaje"
    }
}
