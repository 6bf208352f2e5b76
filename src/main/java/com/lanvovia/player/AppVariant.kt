package com.lanvovia.player

/**
 * The build's variant: TV (default), touch or PDI, with a beta flag. The variant comes from
 * BuildConfig; a JVM host (the tests, the Robolectric launcher) may set `current` or the
 * `player.variant` system property, so every variant runs from one build.
 */
object AppVariant {
    const val TV = "tv"
    const val TOUCH = "touch"
    const val PDI = "pdi"

    var current: String = System.getProperty("player.variant") ?: BuildConfig.VARIANT

    val isBeta: Boolean
        get() = BuildConfig.BETA

    fun isTv(): Boolean = current == TV

    fun isTouch(): Boolean = current == TOUCH

    fun isPdi(): Boolean = current == PDI

    /** The touch variant runs on interactive panels used by hand: it dismisses, replies, confirms. */
    fun isInteractive(): Boolean = isTouch()
}
