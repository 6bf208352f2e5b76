package com.lanvovia.player.ui.widgets

import java.net.URL

internal suspend fun fetchWeatherText(lat: Double, lon: Double): String {
    val url = URL(
        "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,weather_code,apparent_temperature,relative_humidity_2m,wind_speed_10m",
    )
    // Returns the raw JSON body unparsed. Connection or HTTP failures throw IOException.
    return url.readText()
}
