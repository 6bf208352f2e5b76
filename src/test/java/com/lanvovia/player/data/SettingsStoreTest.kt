/*
 * Checks that SettingsStore keeps values in the app's preferences DataStore in normalised form.
 * The device id is made once, TV power settings are trimmed and cased, and the server config is
 * saved and then reset to the BuildConfig defaults. Each test reads values back both through
 * SettingsStore's own flows and snapshots and straight from app.dataStore, so the stored key form
 * and the exposed value are both pinned down.
 */
package com.lanvovia.player.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import com.lanvovia.player.BuildConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The settings DataStore is one per process, so each test clears the keys it checks.
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built on the same Application as app, so it shares the DataStore that the tests edit
     * directly.
     */
    private val settings = SettingsStore(app)

    @Test
    fun deviceIdIsMadeOnceAndKept() = runBlocking {
        // Removing the key first makes the next ensureDeviceId call the one that generates an id,
        // whatever an earlier test left behind.
        app.dataStore.edit { it.remove(SettingsStore.Keys.DEVICE_ID) }
        assertEquals("dev-1", settings.ensureDeviceId { " dev-1 " })
        // The second generator would throw if it were called, so this passes only when the stored
        // id is returned without calling it.
        assertEquals("dev-1", settings.ensureDeviceId { error("a kept id is not made again") })
    }

    @Test
    fun brandWakeModeAndKeycodeAreStoredNormalised() = runBlocking {
        // Clearing pairing credentials first keeps a keycode or client key from an earlier test
        // out of the expected snapshot.
        settings.clearTvPairingCredentials()
        settings.setTvPowerConfig(" AA:BB:CC:DD:EE:FF ", TvBrand.fromKey(" LG "), " 127.0.0.1 ", " ab12 ")
        // The brand is stored under its lowercase key, whatever case TvBrand.fromKey was given.
        // The expected snapshot shows the IP and MAC trimmed and the keycode "ab12" trimmed and
        // uppercased to "AB12".
        assertEquals("lg", app.dataStore.data.first()[SettingsStore.Keys.TV_BRAND])
        assertEquals(
            TvPowerConfig(TvBrand.LG, "127.0.0.1", "AA:BB:CC:DD:EE:FF", "", "AB12", ""),
            settings.tvPowerConfigSnapshot(),
        )
        // A null keycode keeps the stored one; a webOS client key and an IP keycode exclude each other.
        settings.setTvPowerConfig("", TvBrand.SAMSUNG, "127.0.0.1")
        assertEquals("AB12", settings.lgIpKeycode.first())
        assertEquals(TvBrand.SAMSUNG, settings.tvBrand.first())
        settings.setLgWebOsClientKey(" key-1 ")
        assertEquals("" to "key-1", settings.lgIpKeycode.first() to settings.lgWebOsClientKey.first())
        settings.setLgIpKeycode(" cd34 ")
        // Setting a keycode clears the client key, just as setting the client key cleared the
        // keycode.
        assertEquals("CD34" to "", settings.lgIpKeycode.first() to settings.lgWebOsClientKey.first())
        settings.setTouchWakeMode(TouchWakeMode.NOTIFICATION_ONLY)
        assertEquals(TouchWakeMode.NOTIFICATION_ONLY, settings.touchWakeMode.first())
    }

    @Test
    fun serverConfigIsSavedAndReset() = runBlocking {
        settings.clearServerConfig()
        val defaults = PlayerConfig(BuildConfig.DEFAULT_API_BASE, BuildConfig.DEFAULT_SUPABASE_URL, BuildConfig.DEFAULT_SUPABASE_KEY)
        assertEquals(defaults, settings.config.first())
        // This call saves key-1. Its address is replaced by the next call, so only the key
        // survives into the checked config.
        settings.setServerConfig(" http://127.0.0.1:9000/ ", "key-1")
        settings.setServerConfig("http://127.0.0.1:9001", " ")
        // One address serves both; a blank key keeps the saved one.
        assertEquals(PlayerConfig("http://127.0.0.1:9001", "http://127.0.0.1:9001", "key-1"), settings.config.first())
        // A second clear goes back to the BuildConfig defaults, not to the last saved address.
        settings.clearServerConfig()
        assertEquals(defaults, settings.config.first())
    }
}
