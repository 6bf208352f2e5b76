package com.lanvovia.player.cache

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Media downloaded from the storage proxy: one file per storage path under filesDir/media, named
 * by the path's SHA-256 and keeping its extension. A file counts as cached once it is non-empty.
 */
class CacheManager(context: Context) {
    private val dir = File(context.filesDir, "media")

    fun localPathFor(storagePath: String): File {
        dir.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256").digest(storagePath.toByteArray())
        val ext = storagePath.substringAfterLast('/').substringAfterLast('.', "")
        return File(dir, digest.joinToString("") { "%02x".format(it) } + if (ext.isEmpty()) "" else ".$ext")
    }

    fun getCachedPath(storagePath: String): String? =
        localPathFor(storagePath).takeIf { it.length() > 0L }?.absolutePath

    fun cacheSizeBytes(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    fun clearAll() {
        dir.deleteRecursively()
    }
}
