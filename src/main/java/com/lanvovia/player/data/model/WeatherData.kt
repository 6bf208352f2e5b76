package com.lanvovia.player.data.model

/** Current weather for the idle dashboard: whole degrees, % humidity and km/h wind. */
data class WeatherData(
    val city: String,
    val temp: Int,
    val desc: String,
    val feels: Int,
    val humidity: Int,
    val wind: Int,
)
