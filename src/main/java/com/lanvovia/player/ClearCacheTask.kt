package com.lanvovia.player

/**
 * Clears the screen's content cache via [PlayerViewModel.handleClearCache].
 */
class ClearCacheTask(
    private val model: PlayerViewModel,
    private val screenId: String,
    private val deviceId: String,
) {
    suspend operator fun invoke() {
        // No catch here: unlike the sibling tasks, failures reach the caller.
        model.handleClearCache(screenId, deviceId)
    }
}
