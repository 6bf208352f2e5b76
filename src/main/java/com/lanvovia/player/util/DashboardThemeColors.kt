package com.lanvovia.player.util

import androidx.compose.ui.graphics.Color

/**
 * Paleta para el dashboard Android. `background` y `cardWeatherColors`
 * conservan todos los stops del gradiente, no solo el primero.
 */
data class DashboardThemeColors(
    val background: List<Color>,
    val topBar: Color,
    val cardBg: Color,
    val cardWeatherColors: List<Color>,
    val textPrimary: Color,
    val textMuted: Color,
    val accent: Color,
    val badge: Color,
    val statusOk: Color,
    val border: Color,
    val divider: Color,
    val overlayBg: Color,
    val button: Color,
)
