package com.lanvovia.player.data.model

/** How a playback item is shown; YouTube and Vimeo links play as WEB. */
enum class AssetKind {
    IMAGE, VIDEO, AUDIO, PDF, WEB, CREATION, UNKNOWN;

    companion object {
        fun from(kind: String?): AssetKind = when (val k = kind?.trim()?.lowercase()) {
            "youtube", "vimeo" -> WEB
            else -> entries.firstOrNull { it.name.lowercase() == k } ?: UNKNOWN
        }
    }
}
