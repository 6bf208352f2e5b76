/*
 * Keeps the player's settings in a Preferences DataStore and exposes each one as a Flow that
 * supplies a default when its key is absent. Every read flow is derived from the same
 * dataStore.data, either mapped inline or wrapped by a dedicated flow class. Each setter is a
 * suspend function that runs one atomic edit, often through an extension helper on the mutable
 * preferences. Some defaults are computed per emission from device detection or build config.
 * Setters trim text before storing, and the two LG credentials displace each other.
 */
package com.lanvovia.player.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanvovia.player.BuildConfig
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate gives one DataStore per process for this file name, so every
 * SettingsStore instance shares it instead of opening the same file twice.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {
    // The string names are the on-disk keys, so renaming one orphans values already stored under
    // the old name.
    internal object Keys {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val SUPABASE_URL = stringPreferencesKey("supabase_url")
        val SUPABASE_KEY = stringPreferencesKey("supabase_key")
        val API_BASE = stringPreferencesKey("api_base")
        val TOUCH_ONBOARDING_DONE = booleanPreferencesKey("touch_onboarding_done")
        val TOUCH_WAKE_MODE = stringPreferencesKey("touch_wake_mode")
        val TV_WATCHDOG_ENABLED = booleanPreferencesKey("tv_watchdog_enabled")
        val AUTO_UPDATE_ENABLED = booleanPreferencesKey("auto_update_enabled")
        val AUTO_UPDATE_PROMPTED = booleanPreferencesKey("auto_update_prompted")
        val TOUCH_SIGNAGE_MODE = booleanPreferencesKey("touch_signage_mode")
        val TV_MAC_ADDRESS = stringPreferencesKey("tv_mac_address")
        val TV_BRAND = stringPreferencesKey("tv_brand")
        val TV_IP = stringPreferencesKey("tv_ip")
        val LG_WEBOS_CLIENT_KEY = stringPreferencesKey("lg_webos_client_key")
        val LG_IP_KEYCODE = stringPreferencesKey("lg_ip_keycode")
        val SAMSUNG_TV_TOKEN = stringPreferencesKey("samsung_tv_token")
    }

    val touchOnboardingDone: Flow<Boolean> = context.dataStore.data.map { it[Keys.TOUCH_ONBOARDING_DONE] ?: false }
    // Each absent key falls back independently, so a stored API base can be combined with the
    // BuildConfig Supabase defaults.
    val config: Flow<PlayerConfig> = context.dataStore.data.map { prefs ->
        PlayerConfig(
            baseUrl = prefs[Keys.API_BASE] ?: PlayerConfigStore(context).baseUrl,
            supabaseUrl = prefs[Keys.SUPABASE_URL] ?: BuildConfig.DEFAULT_SUPABASE_URL,
            supabaseKey = prefs[Keys.SUPABASE_KEY] ?: BuildConfig.DEFAULT_SUPABASE_KEY
        )
    }
    // TV detection runs again on every emission, meaning after any settings change; an explicitly
    // stored value always wins over it.
    val tvWatchdogEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        val tvDevice = GoogleTvDetector.isLikelyTvDevice(
            pm = context.packageManager,
            modelName = android.os.Build.MODEL,
            deviceName = "${android.os.Build.BRAND} ${android.os.Build.DEVICE}"
        )
        prefs[Keys.TV_WATCHDOG_ENABLED] ?: tvDevice
    }

    val autoUpdateEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.AUTO_UPDATE_ENABLED] ?: true
    }

    val autoUpdatePrompted: Flow<Boolean> = AutoUpdatePromptedFlow(context.dataStore.data)
    // Stored by storageKey, so a value that no longer matches a constant falls back to the
    // default instead of throwing.
    val touchWakeMode: Flow<TouchWakeMode> = TouchWakeModeFlow(context.dataStore.data)
    // With nothing stored, signage mode defaults to on for devices that TouchDeviceDetector does
    // not report as a TV.
    val touchSignageMode: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.TOUCH_SIGNAGE_MODE] ?: !TouchDeviceDetector.isTv(context)
    }
    val tvMacAddress: Flow<String> = TvMacAddressFlow(context.dataStore.data)
    val tvBrand: Flow<TvBrand> = TvBrandFlow(context.dataStore.data)
    val tvIp: Flow<String> = TvIpFlow(context.dataStore.data)
    val lgWebOsClientKey: Flow<String> = LgWebosClientKeyFlow(context.dataStore.data)
    val lgIpKeycode: Flow<String> = LgIpKeycodeFlow(context.dataStore.data)
    val samsungTvToken: Flow<String> = SamsungTvTokenFlow(context.dataStore.data)
    val tvPowerConfig: Flow<TvPowerConfig> = TvPowerConfigFlow(context.dataStore.data)

    // The read and the write happen inside one edit transaction, so concurrent callers agree on a
    // single id and create() runs only when the stored id is null or blank.
    suspend fun ensureDeviceId(create: () -> String): String {
        var id: String? = null
        context.dataStore.edit { prefs ->
            val current = prefs[Keys.DEVICE_ID]
            if (!current.isNullOrBlank()) {
                id = current
                return@edit
            }
            // A create() result that trims to blank is still stored and returned, and a later call
            // treats it as missing and replaces it.
            val next = create().trim()
            prefs[Keys.DEVICE_ID] = next
            id = next
        }
        // edit returns only after its block has run, and both branches assign id; if edit throws,
        // this line is not reached.
        return id!!
    }

    suspend fun setTouchOnboardingDone() {
        context.dataStore.edit { prefs ->
            prefs[Keys.TOUCH_ONBOARDING_DONE] = true
        }
    }

    suspend fun setTouchWakeMode(mode: TouchWakeMode) {
        context.dataStore.edit { it.setTouchWakeModeEdit(mode) }
    }

    suspend fun setTouchSignageMode(enabled: Boolean) {
        context.dataStore.edit { it.setTouchSignageModeEdit(enabled) }
    }

    suspend fun setServerConfig(baseUrl: String, supabaseKey: String) {
        // trimEnd removes every trailing slash, so "  host/api//  " is stored as "host/api".
        val normalizedBase = baseUrl.trim().trimEnd('/')
        context.dataStore.edit { it.setServerConfigEdit(normalizedBase, supabaseKey) }
    }

    // After removal, config falls back to PlayerConfigStore's base URL and the BuildConfig
    // Supabase defaults.
    suspend fun clearServerConfig() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.API_BASE)
            prefs.remove(Keys.SUPABASE_URL)
            prefs.remove(Keys.SUPABASE_KEY)
        }
    }

    suspend fun setTvWatchdogEnabled(enabled: Boolean) {
        context.dataStore.edit { it.setTvWatchdogEnabled(enabled) }
    }

    suspend fun setAutoUpdateEnabled(enabled: Boolean) {
        context.dataStore.edit { it.setAutoUpdateEnabledEdit(enabled) }
    }

    suspend fun setAutoUpdatePrompted() {
        context.dataStore.edit { it.setAutoUpdatePromptedEdit() }
    }

    // Takes only the current value, for callers that need a one-off read rather than updates.
    suspend fun tvPowerConfigSnapshot(): TvPowerConfig = tvPowerConfig.first()

    suspend fun setTvPowerConfig(
        macAddress: String,
        brand: TvBrand,
        tvIp: String = "",
        lgIpKeycode: String? = null,
    ) {
        // lgIpKeycode is passed through untrimmed, unlike the MAC address and IP.
        val normalizedMac = macAddress.trim()
        val normalizedTvIp = tvIp.trim()
        context.dataStore.edit { it.setTvPowerConfig(normalizedMac, brand, normalizedTvIp, lgIpKeycode) }
    }

    suspend fun setLgWebOsClientKey(key: String) {
        val normalized = key.trim()
        // Storing this key and removing the IP keycode happen in the same edit, so readers never
        // see both set.
        context.dataStore.edit { prefs ->
            prefs.setLgWebOsClientKeyEdit(normalized)
            prefs.remove(Keys.LG_IP_KEYCODE)
        }
    }

    suspend fun setLgIpKeycode(keycode: String) {
        // Locale.ROOT keeps uppercasing independent of the device language, e.g. "ab12" becomes
        // "AB12".
        val normalized = keycode.trim().uppercase(Locale.ROOT)
        context.dataStore.edit { prefs ->
            prefs.setLgIpKeycodeEdit(normalized)
            // Mirrors setLgWebOsClientKey, so after either setter at most one LG credential
            // remains.
            prefs.remove(Keys.LG_WEBOS_CLIENT_KEY)
        }
    }

    suspend fun setSamsungTvToken(token: String) {
        val normalized = token.trim()
        context.dataStore.edit { it.setSamsungTvTokenEdit(normalized) }
    }

    suspend fun clearTvPairingCredentials() {
        context.dataStore.edit { it.clearTvPairingCredentialsEdit() }
    }

    suspend fun setTvIp(ip: String) {
        val normalized = ip.trim()
        context.dataStore.edit { it.setTvIpEdit(normalized) }
    }
}
