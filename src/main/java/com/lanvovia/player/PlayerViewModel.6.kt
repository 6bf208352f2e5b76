package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.LanMacDiscovery
import com.lanvovia.player.util.LgIpControlClient
import com.lanvovia.player.util.WakeOnLanHelper
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.flow.first

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsStore(application)
    private val sync = SyncManager(application, settings)

    private var api: SupabaseApi? = null
    private var lastMacDiscoveryAttemptIp: String? = null

    /**
     * Discovers the TV's MAC address, stores it in the TV power configuration
     * and reports it to the backend. In auto mode nothing is reported on failure
     * and each IP is only tried once.
     */
    private suspend fun discoverTvMacAndReport(auto: Boolean) {
        if (!AppVariant.isTv()) return
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        val screen = sync.state.value.screen ?: return
        val ip = screen.tvIp?.trim().orEmpty()
        val existingMac = screen.tvMacAddress?.trim().orEmpty()
        if (ip.isBlank()) {
            if (!auto) api?.reportTvMac(deviceId, null, "Configura la IP de la TV")
            return
        }
        // In auto mode a MAC already on the screen is kept; a manual run always rediscovers and
        // can overwrite it.
        if (existingMac.isNotBlank() && auto) return
        if (auto && ip == lastMacDiscoveryAttemptIp) return
        // Recorded before the attempt, so a failed auto attempt is not retried for the same IP
        // until the IP changes. Manual runs also set it.
        lastMacDiscoveryAttemptIp = ip

        val brand = TvBrand.fromKey(screen.tvBrand)
        val clientKey = settings.lgWebOsClientKey.first()
        val ipKeyCode = settings.lgIpKeycode.first()
        // LG IP control is tried first (wired, then wifi); otherwise fall back to LAN discovery.
        val mac = if (brand == TvBrand.LG && ipKeyCode.isNotBlank()) {
            LgIpControlClient.getMacAddress(ip, ipKeyCode, "wired").getOrNull()
                ?: LgIpControlClient.getMacAddress(ip, ipKeyCode, "wifi").getOrNull()
        } else {
            null
        }?.takeIf { it.isNotBlank() && WakeOnLanHelper.isValidMac(it) }?.let {
            // If normalizing throws, the raw value is kept because it already passed isValidMac.
            runCatching { WakeOnLanHelper.normalizeMac(it) }.getOrDefault(it)
        } ?: LanMacDiscovery.discoverMac(ip, brand, getApplication(), clientKey).getOrElse { error ->
            if (!auto) api?.reportTvMac(deviceId, null, error.message ?: "tv_mac_not_found")
            DiagnosticLog.w("vm", "TV MAC discovery failed ip=$ip auto=$auto", error)
            // Nothing is stored or reported as found. Only manual runs send the error to the
            // backend.
            return
        }

        settings.setTvPowerConfig(mac = mac, brand = brand, ip = ip)
        api?.reportTvMac(deviceId, mac)
        // Keeping the MAC in sync state makes later auto runs stop at the existing-MAC check.
        sync.updateScreen(screen.copy(tvMacAddress = mac))
        DiagnosticLog.i("vm", "TV MAC discovered mac=$mac ip=$ip")
    }
}
