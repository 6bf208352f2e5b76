/*
 * Reports the gesture once seven pulses (the default) arrive with gaps of at most 3 seconds.
 * Further pulses keep returning true until reset() or a longer gap.
 */
package com.lanvovia.player.util

class HiddenMenuTrigger(
    private val required: Int = 7,
    private val windowMs: Long = 3000L
) {
    private var count = 0
    private var lastMs = 0L

    /** Registra un pulse. Devuelve true si detecta el gesto. */
    fun onPulse(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastMs > windowMs) count = 0
        lastMs = now
        count++
        return count >= required
    }

    fun reset() {
        count = 0
        lastMs = 0L
    }
}
