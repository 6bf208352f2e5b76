package com.lanvovia.player.util

/** The TV's address as typed in the panel or stored on the screen row. */
object TvIpUtil {
    /** " 10.0.0.043 " gives "10.0.0.43"; anything that is not an IPv4 address gives null. */
    fun normalizeHost(raw: String): String? {
        val parts = raw.trim().split('.')
        if (parts.size != 4) return null
        val octets = parts.map { p -> p.takeIf { it.length in 1..3 }?.toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
        return octets.joinToString(".")
    }
}
