/*
 * Prepares PDF items for playback from a locally cached file. It returns null for non-PDF items
 * and for items with no local path, so no content is produced for them.
 */
package com.lanvovia.player.playback

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.DiagnosticLog

/**
 * PDF se muestra sobre caché local.
 */
class PdfImageRenderer : ContentRenderer {
    override val mode = RenderMode.NATIVE_PDF

    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        if (item.kind != AssetKind.PDF) return null
        val cached = item.localFilePath
        if (cached != null) {
            // The page is 1-based, and a null or lower page becomes 1. The duration is seconds
            // clamped to at least 1, so 0 s gives 1000 ms.
            return PreparedContent(
                item = item,
                mode = RenderMode.NATIVE_PDF,
                cachedUri = MediaUrls.fileUri(cached),
                pdfPageIndex = (item.row.pdfPage ?: 1).coerceAtLeast(1),
                durationMs = item.row.durationSeconds.coerceAtLeast(1).toLong() * 1000,
            )
        }
        // Nothing is downloaded here; a missing local copy is only logged with its row id.
        DiagnosticLog.w("renderer", "PDF sin caché local: ${item.row.id}")
        return null
    }
}
