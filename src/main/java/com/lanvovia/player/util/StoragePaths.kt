package com.lanvovia.player.util

/**
 * Legacy rows keep a full URL in storage_path instead of a path in storage: such a path is
 * never fetched through the storage proxy or cached; the asset's source_url is used instead.
 */
fun isLegacyStoragePath(path: String): Boolean = path.contains("://")
