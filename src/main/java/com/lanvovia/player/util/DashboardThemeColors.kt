package com.lanvovia.player.util

import androidx.compose.ui.graphics.Color

/**
 * Paleta para el dashboard Android. `background` y `cardWeatherColors`
 * conservan todos los stops del gradiente, no solo el primero.
 */
data class DashboardThemeColors(
    val background: List<Color>,
    val headerBg: Color,
    val cardBg: Color,
    val cardWeatherColors: List<Color>,
    val textPrimary: Color,
    val textMuted: Color,
    val accent: Color,
    val pairedBadgeBg: Color,
    val pairedBadgeText: Color,
    val border: Color,
    val footerBg: Color,
    val overlayBg: Color,
    val modalBg: Color,
)
