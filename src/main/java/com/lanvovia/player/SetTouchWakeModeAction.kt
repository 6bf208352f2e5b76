/*
 * Wraps viewModel.setTouchWakeMode as a (TouchWakeMode) -> Unit callback, passing each mode
 * straight through.
 */
package com.lanvovia.player

import com.lanvovia.player.data.TouchWakeMode

internal class SetTouchWakeModeAction(
    private val viewModel: PlayerViewModel
) : (TouchWakeMode) -> Unit {
    override fun invoke(mode: TouchWakeMode) {
        viewModel.setTouchWakeMode(mode)
    }
}
