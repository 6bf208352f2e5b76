/*
 * Shows a modal card where the user types a message and sends it through a caller-supplied suspend
 * callback that reports success as a Boolean. The composable owns four state holders and hands
 * them to the private helper, which runs in a coroutine launched by the send button. While
 * sending, the field and button are disabled; on success a confirmation shows and the modal
 * closes, and on failure an error appears and sending can be retried.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one send attempt and writes its outcome into the state shared with AdminMessageModal, which
 * sets sending to true before calling it.
 */
private suspend fun adminMessageModalSend(
    onSend: suspend (cleanMessage: String) -> Boolean,
    onClose: () -> Unit,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
    done: MutableState<Boolean>,
    error: MutableState<String>
) {
    // The message is sent trimmed, so surrounding spaces never go out, while the button only
    // requires non-blank text.
    val success = onSend(text.value.trim())
    // Clearing sending before branching re-enables the button only on failure, because done keeps
    // it disabled after success.
    sending.value = false
    if (success) {
        done.value = true
        text.value = ""
        delay(1500L)
        onClose()
    } else {
        // The typed text is kept, so the user can press send again.
        error.value = "No se pudo enviar el mensaje"
    }
}

/** A message to the screen's admin (or, with another title, a reply): write, send, done. */
@Composable
internal fun AdminMessageModal(
    onClose: () -> Unit,
    onSend: suspend (String) -> Boolean,
    title: String = "Mensaje al administrador",
) {
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // A coroutine launched here is cancelled if the modal leaves composition, even during the
    // closing delay.
    val scope = rememberCoroutineScope()
    ModalCard {
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            enabled = !sending.value && !done.value,
            modifier = Modifier.fillMaxWidth(),
        )
        if (done.value) Text("Mensaje enviado", color = Color(0xFF4ADE80))
        if (error.value.isNotEmpty()) Text(error.value, color = Color(0xFFF87171))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onClose) { Text("Cerrar") }
            Button(
                enabled = text.value.isNotBlank() && !sending.value && !done.value,
                onClick = {
                    sending.value = true
                    error.value = ""
                    scope.launch { adminMessageModalSend(onSend, onClose, text, sending, done, error) }
                },
            ) { Text(if (sending.value) "Enviando…" else "Enviar") }
        }
    }
}
