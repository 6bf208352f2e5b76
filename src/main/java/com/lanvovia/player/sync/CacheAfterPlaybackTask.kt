/*
 * Downloads a played item's remote file into the sync cache, then records the path on the item's
 * row through SyncManager and logs the cached file name.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.util.DiagnosticLog

import kotlinx.coroutines.withTimeoutOrNull

private class CacheAfterPlaybackTask(
  private val syncManager: SyncManager,
  private val path: String,
  private val api: SupabaseApi,
  private val cfg: PlayerConfig,
  private val item: PlaybackItem
) {
  suspend fun run() {
    DiagnosticLog.i("sync", "Caching after playback: $path")
    // The download is capped at 600,000 ms (ten minutes). On timeout the block is cancelled, and
    // run returns without updating the row or logging.
    withTimeoutOrNull(600_000L) {
      val dest = syncManager.cache.localPathFor(path)
      val ok = api.downloadToFile(cfg.apiBase, path, dest)
      if (ok) {
        syncManager.updateItemLocalPath(item.row.id, path)
        DiagnosticLog.i("sync", "Cached after playback: ${dest.name}")
      }
    }
  }
}
