/*
 * Defines the dashboard's visual presets, each pairing an id with a DashboardLayout and a
 * DashboardThemeColors palette. The companion holds five fixed instances, one per layout, and from
 * resolves a stored name to one of them, so callers pick a preset instead of building a theme.
 * Every preset's id is also a name that from recognises, so from(theme.id) returns the same
 * preset.
 */
package com.lanvovia.player.util

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two themes are equal when id, layout and colors all match, and copy can derive
 * a variant from a preset.
 */
data class DashboardTheme(
    val id: String,
    val layout: DashboardLayout,
    val colors: DashboardThemeColors,
) {
    companion object {
        /**
         * Color(0xFF…) literals are ARGB with an opaque alpha byte, and copy(alpha = …) replaces
         * that alpha, so white at 0.05f gives a nearly transparent panel. Here cardBg and overlayBg
         * are identical.
         */
        val CLASSIC = DashboardTheme(
            id = "classic",
            layout = DashboardLayout.CLASSIC,
            colors = DashboardThemeColors(
                background = listOf(Color(0xFF09090B), Color(0xFF18181B), Color.Black),
                cardBg = Color.White.copy(alpha = 0.05f),
                overlayBg = Color.White.copy(alpha = 0.05f),
                cardWeatherColors = listOf(Color(0xFF0EA5E9).copy(alpha = 0.2f), Color.Transparent),
                textPrimary = Color.White,
                textMuted = Color.White.copy(alpha = 0.5f),
                accent = Color(0xFF7DD3FC),
                badge = Color(0xFF10B981).copy(alpha = 0.15f),
                statusOk = Color(0xFF6EE7B7),
                divider = Color.White.copy(alpha = 0.1f),
                border = Color.White.copy(alpha = 0.05f),
                topBar = Color.Black.copy(alpha = 0.85f),
                button = Color(0xFF18181B),
            ),
        )

        /**
         * Sidebar preset; cardBg and overlayBg share one base color and differ only in alpha, 0.45
         * against 0.35, so overlays let more of the background show through than cards do.
         */
        val OCEAN = DashboardTheme(
            id = "ocean",
            layout = DashboardLayout.SIDEBAR,
            colors = DashboardThemeColors(
                background = listOf(Color(0xFF020617), Color(0xFF083344), Color(0xFF172554)),
                cardBg = Color(0xFF164E63).copy(alpha = 0.45f),
                overlayBg = Color(0xFF164E63).copy(alpha = 0.35f),
                cardWeatherColors = listOf(Color(0xFF14B8A6).copy(alpha = 0.28f), Color(0xFF0F766E).copy(alpha = 0.15f)),
                textPrimary = Color(0xFFECFEFF),
                textMuted = Color(0xFFA5F3FC).copy(alpha = 0.65f),
                accent = Color(0xFF5EEAD4),
                badge = Color(0xFF14B8A6).copy(alpha = 0.22f),
                statusOk = Color(0xFF99F6E4),
                divider = Color(0xFF22D3EE).copy(alpha = 0.22f),
                border = Color(0xFF164E63).copy(alpha = 0.35f),
                topBar = Color(0xFF020617).copy(alpha = 0.9f),
                button = Color(0xFF0C4A6E),
            ),
        )

        /**
         * Strip preset; unlike OCEAN, overlayBg uses a different green from cardBg, and each
         * weather-card color carries its own alpha.
         */
        val FOREST = DashboardTheme(
            id = "forest",
            layout = DashboardLayout.STRIP,
            colors = DashboardThemeColors(
                background = listOf(Color(0xFF052E16), Color(0xFF14532D), Color(0xFF09090B)),
                cardBg = Color(0xFF14532D).copy(alpha = 0.55f),
                overlayBg = Color(0xFF166534).copy(alpha = 0.28f),
                cardWeatherColors = listOf(Color(0xFF84CC16).copy(alpha = 0.2f), Color(0xFF14532D).copy(alpha = 0.35f)),
                textPrimary = Color(0xFFECFDF5),
                textMuted = Color(0xFFBBF7D0).copy(alpha = 0.65f),
                accent = Color(0xFFA3E635),
                badge = Color(0xFF84CC16).copy(alpha = 0.18f),
                statusOk = Color(0xFFD9F99D),
                divider = Color(0xFF4ADE80).copy(alpha = 0.18f),
                border = Color(0xFF14532D).copy(alpha = 0.4f),
                topBar = Color(0xFF052E16).copy(alpha = 0.9f),
                button = Color(0xFF14532D),
            ),
        )

        /**
         * Hero preset; statusOk uses the same base color as textMuted but fully opaque, whereas
         * textMuted is set to 0.65 alpha.
         */
        val SUNSET = DashboardTheme(
            id = "sunset",
            layout = DashboardLayout.HERO,
            colors = DashboardThemeColors(
                background = listOf(Color(0xFF4C0519), Color(0xFF701A75), Color(0xFF7C2D12)),
                cardBg = Color(0xFF701A75).copy(alpha = 0.4f),
                overlayBg = Color(0xFF6B21A8).copy(alpha = 0.28f),
                cardWeatherColors = listOf(Color(0xFFFB923C).copy(alpha = 0.25f), Color(0xFF701A75).copy(alpha = 0.3f)),
                textPrimary = Color(0xFFFFF7ED),
                textMuted = Color(0xFFFED7AA).copy(alpha = 0.65f),
                accent = Color(0xFFFDBA74),
                badge = Color(0xFFEA580C).copy(alpha = 0.22f),
                statusOk = Color(0xFFFED7AA),
                divider = Color(0xFFFB923C).copy(alpha = 0.2f),
                border = Color(0xFF701A75).copy(alpha = 0.35f),
                topBar = Color(0xFF4C0519).copy(alpha = 0.9f),
                button = Color(0xFF581C87),
            ),
        )

        /**
         * Light preset, and the only one with dark primary text on a pale background; textMuted,
         * overlayBg, the weather colors, badge and divider are opaque, while topBar stays a dark
         * translucent bar as in the dark presets.
         */
        val MINIMAL = DashboardTheme(
            id = "minimal",
            layout = DashboardLayout.LIGHT,
            colors = DashboardThemeColors(
                background = listOf(Color(0xFFF4F4F5), Color(0xFFF8FAFC), Color.White),
                cardBg = Color.White.copy(alpha = 0.85f),
                overlayBg = Color.White,
                cardWeatherColors = listOf(Color(0xFFE0F2FE), Color(0xFFF0F9FF)),
                textPrimary = Color(0xFF18181B),
                textMuted = Color(0xFF71717A),
                accent = Color(0xFF0284C7),
                badge = Color(0xFFD1FAE5),
                statusOk = Color(0xFF047857),
                divider = Color(0xFFE4E4E7),
                border = Color.White.copy(alpha = 0.9f),
                topBar = Color(0xFF18181B).copy(alpha = 0.75f),
                button = Color.White,
            ),
        )

        /**
         * The input is trimmed and lowercased first, so " Ocean " resolves to OCEAN. Null, blank,
         * "classic" and any unrecognised name all fall through to CLASSIC, so the result is never
         * null and a bad stored value still yields a usable theme.
         */
        fun from(raw: String?): DashboardTheme = when (raw?.trim()?.lowercase()) {
            "ocean" -> OCEAN
            "forest" -> FOREST
            "sunset" -> SUNSET
            "minimal" -> MINIMAL
            else -> CLASSIC
        }
    }
}
