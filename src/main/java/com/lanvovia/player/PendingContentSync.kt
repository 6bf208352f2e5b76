/*
 * Forces a full sync of the pending snapshot's screen, then hands whatever items the shared sync
 * state holds to the playback engine; with no screen it returns at once.
 */
package com.lanvovia.player

import com.lanvovia.player.sync.PlayerSnapshot
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generateDeviceId

/**
 * Syncs the pending snapshot's screen and loads its playlist items.
 */
internal class PendingContentSync(
    private val snap: PlayerSnapshot,
    private val viewModel: PlayerViewModel,
) {
    suspend fun execute() {
        val screen = snap.screen ?: return
        val deviceId = viewModel.settings.ensureDeviceId(::generateDeviceId)
        runCatching {
            viewModel.sync.syncAll(screenId = screen.id, deviceId = deviceId, forceReloadItems = true)
        }.onFailure { DiagnosticLog.w("vm", "pending playlist sync failed", it) }
        val loaded = viewModel.sync.state.value
        // Items are read from the sync state even after a logged failure, and an empty list leaves
        // the engine untouched.
        if (loaded.items.isNotEmpty()) {
            viewModel.engine.setItems(loaded.items)
        }
    }
}
