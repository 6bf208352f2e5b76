package com.lanvovia.player.data.model

/**
 * How prepared content is shown; SKIP advances without showing anything. NATIVE_VIDEO (video and
 * audio) advances when the player ends, WEB_FALLBACK when its web timer ends, the rest by duration.
 */
enum class RenderMode {
    SKIP, NATIVE_VIDEO, WEB_FALLBACK, NATIVE_PDF, NATIVE_IMAGE, CREATION,
}
