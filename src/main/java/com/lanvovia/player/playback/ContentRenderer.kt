package com.lanvovia.player.playback

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.isLegacyStoragePath

/** Prepares the items it can show; null leaves the item to another renderer. */
interface ContentRenderer {
    val mode: RenderMode

    suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent?
}

/**
 * Items of [kinds] shown from their cached file, else their source URL, else the storage proxy
 * (the same order the sync uses to decide what to download).
 */
class UriRenderer(override val mode: RenderMode, private vararg val kinds: AssetKind) : ContentRenderer {
    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? {
        if (item.kind !in kinds) return null
        val asset = item.row.asset
        val uri = item.localFilePath?.let { MediaUrls.fileUri(it) }
            ?: MediaUrls.resolveSourceUrl(apiBase, asset?.sourceUrl)
            ?: asset?.storagePath?.takeUnless { it.isBlank() || isLegacyStoragePath(it) }
                ?.let { MediaUrls.storageProxyUrl(apiBase, it) }
            ?: return null
        return PreparedContent(item, mode, cachedUri = uri, durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L)
    }
}

/** A creation is drawn from its document, which the sync loaded with the item. */
class CreationRenderer : ContentRenderer {
    override val mode = RenderMode.CREATION

    override suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent? =
        if (item.kind != AssetKind.CREATION || item.creation == null) null
        else PreparedContent(item, mode, durationMs = item.row.durationSeconds.coerceAtLeast(1) * 1000L)
}
