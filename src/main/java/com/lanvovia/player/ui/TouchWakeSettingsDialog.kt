/*
 * Shows a dialog for choosing how the player wakes the screen on an incoming notice, with one
 * radio row per TouchWakeMode and a short note on what each mode does. The caller owns the
 * selected mode. The dialog only reports a tap through onSelect and shows a new choice when a
 * different current value is passed back in. An outside tap and the Cerrar button both go to
 * onDismiss, and the Permisos button hands off to onOpenPermissions.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.player.data.TouchWakeMode

@Composable
fun TouchWakeSettingsDialog(
    current: TouchWakeMode,
    onSelect: (TouchWakeMode) -> Unit,
    onDismiss: () -> Unit,
    onOpenPermissions: () -> Unit,
) {
    // Cerrar is the confirm button, but it only calls onDismiss, so a choice is reported at the
    // radio tap rather than on closing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        },
        dismissButton = {
            TextButton(onClick = onOpenPermissions) { Text("Permisos") }
        },
        title = { Text("Encendido por aviso") },
        text = {
            Column {
                // The hint names the overlay permission, which only the AGGRESSIVE description
                // below mentions.
                Text(
                    "Si en esta tablet no se enciende al recibir avisos, prueba «Intensivo» y activa «Mostrar sobre otras apps» en permisos.",
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Rows follow the enum's declaration order, so reordering TouchWakeMode reorders
                // this list.
                TouchWakeMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Tapping the already selected button still calls onSelect with the same
                        // mode.
                        RadioButton(
                            selected = current == mode,
                            onClick = { onSelect(mode) },
                        )
                        // Only the radio button handles taps, because neither the label column nor
                        // the row has a click handler.
                        Column(Modifier.padding(start = 4.dp)) {
                            Text(mode.label, fontSize = 14.sp)
                            // The when has no else branch, so a new TouchWakeMode entry is flagged
                            // by the compiler until it gets a description here.
                            when (mode) {
                                TouchWakeMode.AUTO -> Text(
                                    "Wake lock + servicio + notificación (3 reintentos)",
                                    color = Color.Gray,
                                    fontSize = 11.sp,
                                )
                                TouchWakeMode.AGGRESSIVE -> Text(
                                    "Todo lo anterior + overlay + más reintentos",
                                    color = Color.Gray,
                                    fontSize = 11.sp,
                                )
                                TouchWakeMode.NOTIFICATION_ONLY -> Text(
                                    "Solo aviso; pulsa para abrir",
                                    color = Color.Gray,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
