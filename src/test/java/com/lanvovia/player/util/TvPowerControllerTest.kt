/*
 * Runs TvPowerController against three local TV servers (LG webOS, LG IP control and Samsung), all
 * bound to one random loopback address. The tests cover pairing, power, volume, input, state
 * queries and MAC lookup for each protocol. They also cover the errors for a missing IP, for
 * refused pairings, and for Wake-on-LAN without a usable MAC. @Before starts the servers and then
 * clears stored pairing credentials. Each test then picks a brand through use(), which writes the
 * MAC, brand and address into the settings the controller reads.
 */
package com.lanvovia.player.util

import android.app.Application
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import java.net.BindException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.tv.LgIpControlTv
import stubs.tv.LgWebOsTv
import stubs.tv.SamsungTv

// The TV clients use the protocols' fixed ports, so the stand-ins take them on a loopback address
// of this run's own (the TV IP in settings), waiting while another test run holds them.
@RunWith(RobolectricTestRunner::class)
class TvPowerControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private val tv = TvPowerController(app, settings)
    private lateinit var webOs: LgWebOsTv
    private lateinit var ipControl: LgIpControlTv
    private lateinit var samsung: SamsungTv

    /**
     * Retries start every 500 ms for as long as it throws BindException, and rethrows the last one
     * once 120 s have passed; any other exception propagates at once. For example, a port held for
     * 3 s elsewhere costs about six retries.
     */
    private fun <T> whenFree(start: () -> T): T {
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                return start()
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    @Before
    fun startTvs() = runBlocking {
        // startAndWait runs inside whenFree, so a BindException it throws leads to a retry rather
        // than a failure.
        webOs = whenFree { LgWebOsTv(IP, "02:00:00:00:00:01", promptMs = 200).apply { startAndWait() } }
        ipControl = whenFree { LgIpControlTv(IP, "AB12CD34", "02:00:00:00:00:02") }
        samsung = whenFree { SamsungTv(IP, "02:00:00:00:00:03", promptMs = 200).apply { startAndWait() } }
        // Cleared after the servers are up, so each test begins with no stored pairing
        // credentials.
        settings.clearTvPairingCredentials()
    }

    @After
    fun stopTvs() {
        webOs.stop()
        ipControl.close()
        samsung.stop()
    }

    private suspend fun use(brand: TvBrand, mac: String = "") = settings.setTvPowerConfig(mac, brand, IP, "")

    @Test
    fun samsungPairsWakesFromStandbyByKeyPowerSwitchesToHdmiAndGoesOff() = runBlocking {
        use(TvBrand.SAMSUNG)
        // The cast makes any result other than Paired fail the test with a ClassCastException.
        val paired = tv.pairSamsung(IP) as SamsungTvClient.ConnectResult.Paired
        assertEquals(paired.token, settings.samsungTvToken.first())
        assertEquals(false, tv.isPoweredOn())
        // KEY_POWER toggles, so a second power-on must leave the set on.
        tv.powerOn().getOrThrow()
        tv.powerOn().getOrThrow()
        assertTrue(samsung.poweredOn)
        val state = tv.queryState().getOrThrow()
        assertEquals("on" to SamsungTvClient.remoteInputOptions(), state.powerState to state.inputs)
        tv.setInput(SamsungTvClient.KEY_HDMI).getOrThrow()
        assertEquals("HDMI", samsung.source)
        tv.powerOff().getOrThrow()
        // Two power-offs must still leave the set off, the counterpart of the double power-on
        // above.
        tv.powerOff().getOrThrow()
        assertFalse(samsung.poweredOn)
    }

    @Test
    fun wakeOnLanRefusesTheMacWhileItsStringsAreHidden() = runBlocking {
        use(TvBrand.LG, mac = "AA:BB:CC:DD:EE:FF")
        assertEquals("MAC inválida: AA:BB:CC:DD:EE:FF", tv.powerOn().exceptionOrNull()?.message)
        // An unpaired Samsung falls back to Wake-on-LAN, which needs a MAC.
        use(TvBrand.SAMSUNG)
        assertEquals("Configura la MAC de la TV en el panel", tv.powerOn().exceptionOrNull()?.message)
        // The failed power-on must not have woken the set.
        assertFalse(samsung.poweredOn)
    }

    @Test
    fun lgWebOsPairsSetsVolumeAndInputReportsStateAndMacAndTurnsOff() = runBlocking {
        use(TvBrand.LG)
        val paired = tv.pairLg(IP) as LgWebOsClient.ConnectResult.Paired
        assertEquals(paired.clientKey, settings.lgWebOsClientKey.first())
        tv.setVolume(25).getOrThrow()
        tv.setInput("HDMI_2").getOrThrow()
        val state = tv.queryState().getOrThrow()
        // webOS reports "Active", labels input id HDMI_2 as "HDMI 2", echoes volume 25 and lists
        // three inputs.
        assertEquals(listOf("Active", "HDMI 2", 25, 3), listOf(state.powerState, state.inputLabel, state.volume, state.inputs.size))
        assertEquals("02:00:00:00:00:01", LanMacDiscovery.discoverMac(IP, TvBrand.LG, app, paired.clientKey).getOrThrow())
        tv.powerOff().getOrThrow()
        assertEquals(false, tv.isPoweredOn())
    }

    @Test
    fun lgIpControlPairsByKeycodeSetsVolumeAndInputReportsStateAndMacAndTurnsOff() = runBlocking {
        use(TvBrand.LG)
        assertTrue(tv.pairLgIpControl(IP, "wrong123") is LgIpControlClient.ConnectResult.Failed)
        // The keycode is trimmed and upper-cased: " ab12cd34 " pairs and is saved as "AB12CD34".
        assertEquals(LgIpControlClient.ConnectResult.Ok, tv.pairLgIpControl(IP, " ab12cd34 "))
        assertEquals("AB12CD34", settings.lgIpKeycode.first())
        tv.setVolume(30).getOrThrow()
        tv.setInput("HDMI_3").getOrThrow()
        val state = tv.queryState().getOrThrow()
        // IP control reports lower-case "active" and names the foreground app for HDMI_3 instead
        // of an input label.
        assertEquals(listOf("active", 30, "com.webos.app.hdmi3"), listOf(state.powerState, state.volume, state.mainApp))
        assertEquals("02:00:00:00:00:02", LgIpControlClient.getMacAddress(IP, "AB12CD34").getOrThrow())
        tv.powerOff().getOrThrow()
        assertEquals(false, tv.isPoweredOn())
        // The state query still answers after power-off, reporting "off".
        assertEquals("off", tv.queryState().getOrThrow().powerState)
    }

    @Test
    fun missingIpAndRefusedPairingAreErrors() = runBlocking {
        // With an empty IP, all four calls in the list run in order and each must fail with the
        // same message.
        settings.setTvPowerConfig("", TvBrand.LG, "")
        listOf(tv.powerOff(), tv.queryState(), tv.setInput("HDMI_1"), tv.setVolume(5)).forEach {
            assertEquals("Configura la IP de la TV en el panel", it.exceptionOrNull()?.message)
        }
        // Flipping acceptPairing on the running servers makes both refuse the next pairing
        // request.
        webOs.acceptPairing = false
        samsung.acceptPairing = false
        use(TvBrand.LG)
        assertEquals(LgWebOsClient.ConnectResult.Failed("403 User rejected pairing"), tv.pairLg(IP))
        // After the refused pairing, an LG power-off fails with LgPairingRequiredException instead
        // of sending anything.
        assertTrue(tv.powerOff().exceptionOrNull() is LgPairingRequiredException)
        assertTrue(tv.pairSamsung(IP) is SamsungTvClient.ConnectResult.Failed)
        // Refused pairings store nothing; both credentials stay empty.
        assertEquals("" to "", settings.lgWebOsClientKey.first() to settings.samsungTvToken.first())
        assertTrue(webOs.poweredOn)
    }

    private companion object {
        val IP = "127.0.${(1..254).random()}.${(1..254).random()}"
    }
}
