package com.lanvovia.player.data.model

import com.lanvovia.player.util.PlayerLocale

/** Snapshot agregado para el tema de reposo. Cada dato que falta queda con su
 * valor por defecto. */
data class IdleDashboardData(
    val brandName: String? = null,
    val brandLogoUrl: String? = null,
    val news: List<NewsPostRow> = emptyList(),
    val photos: List<CenterPhotoRow> = emptyList(),
    val library: List<PlaylistLiteRow> = emptyList(),
    val weather: WeatherData? = null,
    val locale: PlayerLocale = PlayerLocale.ES,
    /** Tema visual del reposo; por defecto 'classic'. */
    val dashboardTheme: String = "classic",
)
