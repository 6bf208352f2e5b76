package com.lanvovia.player.data

import android.net.Uri
import com.lanvovia.player.BuildConfig
import java.io.File

/**
 * Where media lives. A storage path is served by the apiBase server at
 * `<apiBase>/storage/<path>` (each segment URL-encoded), with no headers needed.
 */
object MediaUrls {
    /**
     * Origin of the Open-Meteo API: forecast at `/v1/forecast`, geocoding at `/v1/search`.
     * From the pom property player.openMeteoBase; tests point it at their stand-in.
     */
    var openMeteoBase: String = BuildConfig.OPEN_METEO_BASE

    /** A relative URL is resolved against apiBase; an absolute one is kept; blank gives null. */
    fun resolveSourceUrl(apiBase: String, url: String?): String? {
        val u = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (u.contains("://") || apiBase.isBlank()) return u
        return "${apiBase.trimEnd('/')}/${u.trimStart('/')}"
    }

    fun storageProxyUrl(apiBase: String, storagePath: String): String =
        "${apiBase.trimEnd('/')}/storage/" + storagePath.trimStart('/').split('/').joinToString("/") { Uri.encode(it) }

    fun fileUri(localPath: String): String = Uri.fromFile(File(localPath)).toString()
}
