/*
 * Checks that pairing from the panel with LG as the brand, and a keycode given, reaches an LG
 * IP-control TV listening on a loopback address, then saves that address and keycode in settings
 * and in the panel's stored-IP state.
 */
package com.lanvovia.player.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.util.TvPowerController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.tv.LgIpControlTv

@RunWith(RobolectricTestRunner::class)
class PairTvFromPanelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)

    // IP control listens on its fixed port, so the TV takes a loopback address of this run's own.
    private val ip = "127.0.${(1..254).random()}.1"

    @Test
    fun panelPairsTheLgTvAtTheTypedIpAndSavesThatIpAndKeycode() = runBlocking {
        LgIpControlTv(ip, "AB12CD34", "02:00:00:00:00:02").use {
            val draft = mutableStateOf(" ${ip.removeSuffix("1")}001 ")
            val stored = mutableStateOf("")
            val keycode = mutableStateOf("AB12CD34")
            suspend fun pair(effectiveIp: String) = pairTvFromPanel(
                true, effectiveIp, TvPowerController(app, settings), settings, draft, stored,
                mutableStateOf(TvBrand.LG), keycode, mutableStateOf(""),
            )
            // An address with three octets is answered with the validation message instead of a
            // pairing attempt.
            assertEquals("Indica una IP válida (ej. 10.0.0.43)", pair("10.0.0"))
            assertEquals("IP Control OK · código guardado", pair(draft.value))
            assertEquals(ip, settings.tvIp.first())
            assertEquals(ip, stored.value)
            assertEquals("AB12CD34", settings.lgIpKeycode.first())
        }
    }
}
