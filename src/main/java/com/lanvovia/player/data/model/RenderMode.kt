package com.lanvovia.player.data.model

/** How prepared content is shown; SKIP advances without showing anything. */
enum class RenderMode {
    SKIP, NATIVE_VIDEO, WEB_FALLBACK, NATIVE_PDF,
}
