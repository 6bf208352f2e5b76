package com.lanvovia.player.ui

import androidx.compose.runtime.Composer

import com.lanvovia.player.data.PendingContentPrompt
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenBroadcastItemRow
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.PlayerSnapshot

import kotlin.jvm.functions.Function2

/**
 * Captures every argument of one playerScreenBody18 call so the call can run again with a fresh
 * Composer. This includes the nullable snapshot, row and prompt, and all four changed ints, which
 * are passed through unchanged.
 */
internal class PlayerScreenLambda18(
    private val snapshot: PlayerSnapshot?,
    private val engine: PlaylistEngine,
    private val data: IdleDashboardData,
    private val row: ScreenMessageRow?,
    private val message: String,
    private val items: List<ScreenBroadcastItemRow>,
    private val selected: Set<String>,
    private val pending: Set<String>,
    private val expanded: Set<String>,
    private val hidden: Set<String>,
    private val enabled: Boolean,
    private val prompt: PendingContentPrompt?,
    private val onDismiss: Function0<Unit>,
    private val onConfirm: Function0<Unit>,
    private val onCancel: Function0<Unit>,
    private val onSelect: Function1<String, Unit>,
    private val onSubmit: Function2<String, String, Unit>,
    private val onToggle: Function1<String, Unit>,
    private val onPrevious: Function0<Unit>,
    private val onNext: Function0<Unit>,
    private val onRemove: Function1<String, Unit>,
    private val onEdit: Function1<ScreenRow, Unit>,
    private val onSave: Function2<ScreenRow, Boolean, Unit>,
    private val onResult: Function4<String, Boolean, String, String, Unit>,
    private val onRefresh: Function0<Unit>,
    private val onBack: Function0<Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Arguments go out in constructor order. Swapping two same-typed callbacks, such as
        // onPrevious and onNext, still compiles but wires the wrong actions. p1 must be a Composer
        // and p2 a non-null Int.
        return playerScreenBody18(snapshot, engine, data, row, message, items, selected, pending, expanded, hidden, enabled, prompt, onDismiss, onConfirm, onCancel, onSelect, onSubmit, onToggle, onPrevious, onNext, onRemove, onEdit, onSave, onResult, onRefresh, onBack, changed, changed1, changed2, changed3, p1 as Composer, p2 as Int)
    }
}
