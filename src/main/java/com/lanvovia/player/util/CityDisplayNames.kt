/*
 * Under the GL locale, replaces a Spanish first comma-separated part of a city string with its
 * Galician spelling; other locales get only the trimmed input.
 */
package com.lanvovia.player.util

/** Galician spellings for city names that may arrive in Spanish. */
object CityDisplayNames {
    private val glAliases = mapOf(
        "la coruña" to "A Coruña",
        "la coruna" to "A Coruña",
    )

    fun normalize(city: String, locale: PlayerLocale): String {
        val trimmed = city.trim()
        if (trimmed.isEmpty() || locale != PlayerLocale.GL) return trimmed
        val parts = trimmed.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        if (parts.isEmpty()) return trimmed
        val head = parts[0].lowercase()
        // The lookup is lowercased, so "La Coruña, España" becomes "A Coruña, España"; an
        // unmatched head returns the trimmed original unchanged.
        val mapped = glAliases[head] ?: return trimmed
        parts[0] = mapped
        return parts.joinToString(", ")
    }
}
