package com.lanvovia.player.ui

import androidx.compose.runtime.Composer

import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ProgramacionItemRow
import com.lanvovia.player.data.model.ScreenRow

import kotlin.jvm.functions.Function2

/**
 * Holds the arguments of one idleDashboardScreenBody24 call, callbacks included, so it can run
 * again with a fresh Composer.
 */
internal class IdleDashboardScreenLambda24(
    private val row: ScreenRow,
    private val data: IdleDashboardData,
    private val isActive: Boolean,
    private val title: String,
    private val onDismiss: Function0<Unit>,
    private val onSelect: Function1<String, Unit>,
    private val onConfirm: Function0<Unit>,
    private val onCancel: Function0<Unit>,
    private val onRefresh: Function0<Unit>,
    private val items: List<ProgramacionItemRow>,
    private val onEdit: Function1<ScreenRow, Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Arguments must follow the body's parameter order. Same-typed callbacks such as onConfirm
        // and onCancel would still compile if swapped.
        return idleDashboardScreenBody24(row, data, isActive, title, onDismiss, onSelect, onConfirm, onCancel, onRefresh, items, onEdit, changed, changed1, changed2, p1 as Composer, p2 as Int)
    }
}
