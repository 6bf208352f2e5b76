/*
 * Models one alert record, mapping snake_case serialized keys to Kotlin properties; timestamps
 * stay unparsed strings.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input, but id, message and both timestamps are
 * required.
 */
@Serializable
data class AlertRow(
    val id: String,
    val message: String,
    val color: String = "#dc2626",
    @SerialName("starts_at") val startsAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("requires_read_confirmation") val requiresReadConfirmation: Boolean = false,
    @SerialName("allows_reply") val allowsReply: Boolean = false,
)
