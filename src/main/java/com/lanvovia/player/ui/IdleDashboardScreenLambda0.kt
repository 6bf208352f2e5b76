package com.lanvovia.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import kotlin.jvm.functions.Function2

/**
 * Captures idleDashboardScreenBody0 arguments for re-invocation. The color is kept as the raw Long
 * it was given.
 */
internal class IdleDashboardScreenLambda0(
    private val text: String,
    private val modifier: Modifier,
    private val scale: ContentScale,
    private val color: Long,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The casts fail unless p1 is a Composer and p2 a non-null Int.
        return idleDashboardScreenBody0(text, modifier, scale, color, changed, defaults, p1 as Composer, p2 as Int)
    }
}
