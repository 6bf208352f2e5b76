/*
 * Wraps viewModel.acceptTvAutoUpdate as a () -> Unit callback object.
 */
package com.lanvovia.player

internal class AcceptTvAutoUpdateAction(
    private val viewModel: PlayerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptTvAutoUpdate()
    }
}
