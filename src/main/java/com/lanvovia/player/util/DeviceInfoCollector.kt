/*
 * Builds a JSON snapshot of the device for reporting: build identity, screen size and density,
 * RAM, and free internal storage in megabytes. It also includes the push token when one has
 * already been stored.
 */
package com.lanvovia.player.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.DisplayMetrics
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DeviceInfoCollector {
    fun collect(context: Context): JsonObject {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val dm: DisplayMetrics = context.resources.displayMetrics
        // Free space is measured on the app's files directory. If StatFs throws, 0 is reported
        // instead of failing the whole snapshot.
        val storageFreeMb = runCatching { StatFs(context.filesDir.absolutePath).availableBytes / (1024 * 1024) }.getOrDefault(0L)

        return buildJsonObject {
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("brand", Build.BRAND)
            put("android_version", Build.VERSION.RELEASE)
            put("sdk_int", Build.VERSION.SDK_INT)
            put("display", "${dm.widthPixels}x${dm.heightPixels}")
            put("density_dpi", dm.densityDpi)
            // Byte counts are integer-divided by 1048576, so 3,221,225,472 bytes gives 3072 and
            // any fraction is dropped.
            put("ram_total_mb", memInfo.totalMem / (1024 * 1024))
            put("ram_avail_mb", memInfo.availMem / (1024 * 1024))
            put("storage_free_mb", storageFreeMb)
            put("low_memory", memInfo.lowMemory)
            // El token FCM solo se incluye si ya está guardado.
            PdiFcmTokenStore.get(context)?.let { put("fcm_token", it) }
        }
    }
}
