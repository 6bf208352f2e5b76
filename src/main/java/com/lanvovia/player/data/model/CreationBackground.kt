/*
 * Pairs a background type with its value; decoding needs both keys.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreationBackground(
    val type: String,
    val value: String,
)
