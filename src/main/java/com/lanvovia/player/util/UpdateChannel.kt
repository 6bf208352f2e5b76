package com.lanvovia.player.util

/** Which published APK an update downloads: the variant's stable one or a beta. */
enum class UpdateChannel {
    STABLE,
    TV_BETA,
    TOUCH_BETA,
    PDI_BETA,
}
