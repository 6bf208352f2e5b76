/*
 * Holds one profile record for kotlinx.serialization, with optional display name, logo path,
 * weather location, locale and dashboard theme.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent keys decode without error; SerialName maps the
 * snake_case keys, while locale keeps its own name as the key.
 */
@Serializable
data class ProfileRow(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("brand_logo_path") val brandLogoPath: String? = null,
    @SerialName("weather_city") val weatherCity: String? = null,
    @SerialName("weather_latitude") val weatherLatitude: Double? = null,
    @SerialName("weather_longitude") val weatherLongitude: Double? = null,
    val locale: String? = null,
    @SerialName("dashboard_theme") val dashboardTheme: String? = null
)
