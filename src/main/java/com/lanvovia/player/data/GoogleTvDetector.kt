package com.lanvovia.player.data

import android.content.pm.PackageManager
import java.util.Locale

/** Guesses whether the player runs on a TV box or a TV set rather than a tablet or phone. */
object GoogleTvDetector {
    fun isLikelyTvDevice(pm: PackageManager, modelName: String, deviceName: String): Boolean {
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        ) return true
        // Some boxes declare neither feature; their model or device name usually says "tv".
        val names = "$modelName $deviceName".lowercase(Locale.ROOT)
        return Regex("\\btv\\b|tvbox").containsMatchIn(names)
    }
}
