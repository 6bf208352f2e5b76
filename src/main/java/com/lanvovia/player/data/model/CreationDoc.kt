package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Documento de una creación del CMS.
 */
@Serializable
data class CreationDoc(
    val id: String,
    val name: String,
    val width: Int = 1920,
    val height: Int = 1080,
    val background: CreationBackground,
    // Lista heterogénea: se conserva tal cual como JsonElement.
    val widgets: List<JsonElement> = emptyList(),
)
