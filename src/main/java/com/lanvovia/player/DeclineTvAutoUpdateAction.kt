/*
 * Wraps viewModel.declineTvAutoUpdate as a () -> Unit callback object.
 */
package com.lanvovia.player

internal class DeclineTvAutoUpdateAction(
    private val viewModel: PlayerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.declineTvAutoUpdate()
    }
}
