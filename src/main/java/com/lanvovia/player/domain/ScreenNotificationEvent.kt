package com.lanvovia.player.domain

/** Evento visible para el historial de notificaciones. */
data class ScreenNotificationEvent(
    val id: String,
    val kind: ScreenNotificationKind,
    val title: String,
    val subtitle: String,
    val timestampMs: Long,
    val alertId: String? = null,
    val playlistId: String? = null,
    val messageBody: String? = null,
)
