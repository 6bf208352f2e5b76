package com.lanvovia.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.lanvovia.player.util.DashboardThemeColors

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Captures the arguments of one idleDashboardLayoutsBody call so it can run again with a new
 * Composer.
 */
internal class IdleDashboardLayoutsLambda7(
    private val colors: DashboardThemeColors,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val content: Function3<@ParameterName(name = "selectedModifier") Modifier, @ParameterName(name = "textColor") Color, @ParameterName(name = "scrimColor") Color, Unit>,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Composer and p2 a non-null Int, or the casts throw.
        return idleDashboardLayoutsBody(colors, modifier, enabled, selected, content, changed, defaults, p1 as Composer, p2 as Int)
    }
}
