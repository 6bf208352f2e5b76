package com.lanvovia.player.data

import com.lanvovia.player.AppVariant

/**
 * Modo de despertado: aggressive usa overlay + servicio,
 * notification-only usa solo la notificación.
 */
enum class TouchWakeMode(val storageKey: String, val label: String) {
    AUTO("auto", "Automático (recomendado)"),
    AGGRESSIVE("aggressive", "Intensivo (overlay + servicio)"),
    NOTIFICATION_ONLY("notification", "Solo notificación");

    companion object {
        fun fromKey(key: String?): TouchWakeMode {
            // Sin valor guardado, la variante touch usa AGGRESSIVE.
            if (key == null && AppVariant.isTouch()) return AGGRESSIVE
            // Matching is exact and case-sensitive; an unrecognised stored key falls back to AUTO,
            // even on the touch variant.
            return entries.firstOrNull { it.storageKey == key } ?: AUTO
        }
    }
}
