/*
 * Wraps viewModel.closeHiddenConfig as a () -> Unit callback object.
 */
package com.lanvovia.player

internal class CloseHiddenConfigAction(
    private val viewModel: PlayerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeHiddenConfig()
    }
}
