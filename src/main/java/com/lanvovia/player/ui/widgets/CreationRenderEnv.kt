package com.lanvovia.player.ui.widgets

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.util.PlayerLocale

/**
 * What widgets need from outside a creation: the owner whose news and photos they show, the
 * apiBase serving storage paths, the brand logo, the locale, and the backend they query (the server
 * the player runs on).
 */
data class CreationRenderEnv(
    val ownerId: String? = null,
    val apiBase: String = "",
    val brandLogoUrl: String? = null,
    val locale: PlayerLocale = PlayerLocale.ES,
    val supabaseUrl: String = "",
    val anonKey: String = "",
) {
    fun storageUrl(path: String): String = MediaUrls.storageProxyUrl(apiBase, path)

    /** A missing or blank path gives null. */
    @JvmName("storageUrlOrNull")
    fun storageUrl(path: String?): String? = path?.takeIf { it.isNotBlank() }?.let { storageUrl(it) }
}
