/*
 * Fetches a remote file into the sync cache in the background and, on success, records the path on
 * the item's row through SyncManager. A failure is only logged as a warning.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.util.DiagnosticLog

private class PrefetchStaticAssetTask(
  private val syncManager: SyncManager,
  private val path: String,
  private val api: SupabaseApi,
  private val cfg: PlayerConfig,
  private val item: PlaybackItem
) {
  suspend fun run() {
    val dest = syncManager.cache.localPathFor(path)
    val ok = api.downloadToFile(cfg.apiBase, path, dest)
    if (ok) syncManager.updateItemLocalPath(item.row.id, path)
    else DiagnosticLog.w("sync", "Background prefetch failed: $path")
  }
}
