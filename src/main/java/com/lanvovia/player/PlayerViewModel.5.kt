package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.TvPowerController
import kotlinx.coroutines.flow.first

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = (application as LanvoviaApp).settings
    private val tvPower = TvPowerController(application)

    private var lastMacDiscoveryAttemptIp: String? = null

    private suspend fun wakeTvWithLan(macOverride: String? = null): Result<Unit> =
        tvPower.powerOn(macOverride)

    private suspend fun syncTvPowerFromScreen(row: ScreenRow?) {
        // A null row leaves the stored TV power config unchanged.
        if (!AppVariant.isTv() || row == null) return
        // Trimmed and turned from null to empty, so comparison with stored values treats null and
        // blank alike; the keycode below is also uppercased.
        val mac = row.tvMacAddress?.trim().orEmpty()
        val brand = TvBrand.fromKey(row.tvBrand)
        val ip = row.tvIp?.trim().orEmpty()
        val lgIpKeycode = row.tvLgIpKeycode?.trim()?.uppercase().orEmpty()
        val currentMac = settings.tvMacAddress.first()
        val currentBrand = settings.tvBrand.first()
        val currentIp = settings.tvIp.first()
        val currentLgIpKeycode = settings.lgIpKeycode.first()
        // Compared against the stored IP before it is overwritten below; a changed IP drops the
        // saved Samsung token.
        if (ip != currentIp && brand == TvBrand.SAMSUNG) {
            settings.setSamsungTvToken("")
            DiagnosticLog.i("vm", "Samsung token cleared (IP changed)")
        }
        if (ip != currentIp) {
            lastMacDiscoveryAttemptIp = null
        }
        // Nothing changed: skip the write, but a blank MAC with a known IP still triggers
        // discovery.
        if (
            mac == currentMac &&
            brand == currentBrand &&
            ip == currentIp &&
            lgIpKeycode == currentLgIpKeycode
        ) {
            if (mac.isBlank() && ip.isNotBlank()) {
                discoverTvMacAndReport(auto = true)
            }
            return
        }
        settings.setTvPowerConfig(mac, brand, ip, lgIpKeycode)
        DiagnosticLog.i(
            "vm",
            "TV power synced mac=$mac brand=${brand.storageKey} ip=$ip lgIp=${lgIpKeycode.isNotBlank()}",
        )
        if (mac.isBlank() && ip.isNotBlank()) {
            discoverTvMacAndReport(auto = true)
        }
    }

}
