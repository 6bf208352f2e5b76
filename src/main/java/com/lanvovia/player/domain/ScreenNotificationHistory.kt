/*
 * Keeps a newest-first, size-capped in-memory list of alert, playlist and message events and
 * publishes it as a StateFlow. Each record method builds an event stamped with the current time
 * and hands it to push. push prepends the event and drops entries beyond maxSize.
 */
package com.lanvovia.player.domain

import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.ScreenMessageRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Historial local en memoria (últimas 10 entradas por defecto).
 */
class ScreenNotificationHistory(private val maxSize: Int = 10) {
    private val _events = MutableStateFlow<List<ScreenNotificationEvent>>(emptyList())
    val events: StateFlow<List<ScreenNotificationEvent>> = _events.asStateFlow()

    fun recordAlert(alert: AlertRow) {
        // The id joins kind, source id and milliseconds, so recording the same alert twice gives
        // two entries. currentTimeMillis is read twice, so id and timestampMs can differ slightly.
        // The subtitle is cut to 120 characters and falls back to fixed text when blank.
        push(
            ScreenNotificationEvent(
                id = "alert:${alert.id}:${System.currentTimeMillis()}",
                kind = ScreenNotificationKind.ALERT,
                title = "Aviso",
                subtitle = alert.message.take(120).ifBlank { "Nuevo aviso" },
                timestampMs = System.currentTimeMillis(),
                alertId = alert.id,
            ),
        )
    }

    fun recordPlaylist(title: String, subtitle: String, playlistId: String?) {
        // A null playlistId shows as "auto" in the id.
        push(
            ScreenNotificationEvent(
                id = "playlist:${playlistId ?: "auto"}:${System.currentTimeMillis()}",
                kind = ScreenNotificationKind.PLAYLIST,
                title = title,
                subtitle = subtitle,
                timestampMs = System.currentTimeMillis(),
                playlistId = playlistId,
            ),
        )
    }

    fun recordMessage(message: ScreenMessageRow) {
        push(
            ScreenNotificationEvent(
                id = "message:${message.id}:${System.currentTimeMillis()}",
                kind = ScreenNotificationKind.MESSAGE,
                title = "Mensaje del administrador",
                subtitle = message.body.take(120).ifBlank { "Nuevo mensaje" },
                timestampMs = System.currentTimeMillis(),
                messageBody = message.body,
            ),
        )
    }

    private fun push(event: ScreenNotificationEvent) {
        // A fresh list is assigned so observers see a new value. With maxSize 10 and ten entries
        // stored, an eleventh push drops the oldest.
        val next = listOf(event) + _events.value
        _events.value = next.take(maxSize)
    }
}
