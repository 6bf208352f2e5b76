/*
 * Downloads a file to a destination the caller chooses, and reports success only when the download
 * succeeds and leaves a non-empty file.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SupabaseApi

import java.io.File

private class EnrichCacheDownloadTask(
  private val api: SupabaseApi,
  private val cfg: PlayerConfig,
  private val path: String,
  private val dest: File
) {
  suspend fun run(): Boolean {
    val ok = api.downloadToFile(cfg.apiBase, path, dest)
    return ok && dest.length() > 0
  }
}
