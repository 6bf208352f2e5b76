/*
 * Holds translated dashboard strings and composes two formatted weather lines from them; it
 * performs no translation or lookup itself.
 */
package com.lanvovia.player.util

/**
 * Traducciones y labels del dashboard.
 */
data class DashboardLabels(
    val communication: String,
    val screen: String,
    val paired: String,
    val time: String,
    val weather: String,
    val news: String,
    val center: String,
    val feels: String,
    val feelsShort: String,
    val humidity: String,
    val humidityShort: String,
    val wind: String,
    val weatherUnavailable: String,
    val loadingWeather: String,
    val noNews: String,
    val noPhotos: String,
    val featured: String,
    val messageAdmin: String,
    val playlistsAvailable: String,
    val close: String,
    val notifications: String,
    val notificationsTitle: String,
    val notificationsEmpty: String,
    val notificationAlert: String,
    val notificationPlaylist: String,
    val notificationMessage: String,
    val wakeSettings: String,
) {
    /**
     * No rounding or unit conversion happens here: 21 gives the feels label, a space, then "21°".
     */
    fun feelsLike(degrees: Int): String = "$feels $degrees°"

    /**
     * Humidity 60 and wind 12 give "<humidity> 60% · <wind> 12 km/h"; values are inserted as they
     * are, with no range check.
     */
    fun humidityWind(humidityPct: Int, windKmh: Int): String = "$humidity $humidityPct% · $wind $windKmh km/h"
}
