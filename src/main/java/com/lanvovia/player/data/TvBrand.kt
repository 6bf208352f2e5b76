/*
 * Lists TV brands, each with a label and a lowercase storage key, where fromKey parses stored text
 * and next() cycles through the entries.
 */
package com.lanvovia.player.data

import java.util.Locale

enum class TvBrand(val displayName: String, val storageKey: String) {
    UNKNOWN("Sin especificar", "unknown"),
    LG("LG", "lg"),
    SAMSUNG("Samsung", "samsung"),
    SONY("Sony", "sony"),
    PHILIPS("Philips", "philips"),
    PANASONIC("Panasonic", "panasonic"),
    TCL("TCL", "tcl"),
    HISENSE("Hisense", "hisense"),
    OTHER("Otra", "other");

    /**
     * Wraps around: OTHER is ordinal 8, and (8 + 1) % 9 = 0, so UNKNOWN follows it.
     */
    fun next(): TvBrand {
        val all = TvBrand.entries.toTypedArray()
        return all[(ordinal + 1) % all.size]
    }

    companion object {
        fun fromKey(key: String?): TvBrand {
            // Trimming and Locale.ROOT lowercasing let " LG " match "lg", while null or unknown
            // text gives UNKNOWN.
            val normalized = key?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.storageKey == normalized } ?: UNKNOWN
        }
    }
}
