package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.util.TvIpUtil

/**
 * The address a panel action uses: the typed IP when it is valid (saved, so the player's own TV
 * actions use it too), else the stored one; null when neither is a valid address.
 */
internal suspend fun resolveIpForAction(
    settings: SettingsStore,
    tvIpDraft: MutableState<String>,
    tvIpStored: MutableState<String>,
): String? {
    val typed = TvIpUtil.normalizeHost(tvIpDraft.value)
        ?: return TvIpUtil.normalizeHost(tvIpStored.readTvIpStored())
    if (typed != tvIpStored.readTvIpStored()) {
        settings.setTvIp(typed)
        tvIpStored.value = typed
    }
    return typed
}
