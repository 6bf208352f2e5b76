package com.lanvovia.player.data

import android.content.Context
import com.lanvovia.player.BuildConfig

/** The build's default apiBase, used while no custom server is saved. */
class PlayerConfigStore(@Suppress("UNUSED_PARAMETER") context: Context) {
    val baseUrl: String = BuildConfig.DEFAULT_API_BASE
}
