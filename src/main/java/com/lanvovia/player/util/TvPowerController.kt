/*
 * Turns a networked TV on or off, reads its power state, switches its input or volume, and pairs
 * with it, picking a transport by the configured brand. Most public operations come in pairs: one
 * form reads a fresh snapshot through loadConfig, and the other takes a TvPowerConfig so a caller
 * can reuse one snapshot across several calls. Whenever a Samsung or LG webOS call hands back a
 * non-blank token or client key, it is written to SettingsStore so the next call uses it. The
 * ensure methods add timed retries on top of powerOn and powerOff, with isPoweredOn as the check
 * between attempts.
 */
package com.lanvovia.player.util

import android.content.Context
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.data.TvPowerConfig
import kotlinx.coroutines.delay

/**
 * Encendido / apagado según la marca configurada.
 * LG: Wake-on-LAN, IP Control o SSAP (turnOff). Samsung: getPowerState; KEY_POWER si procede.
 */
class TvPowerController(
    private val context: Context,
    private val settings: SettingsStore,
) {
    /**
     * Settings are read again on every call, so a change made in the panel applies to the next
     * operation without rebuilding the controller.
     */
    suspend fun loadConfig(): TvPowerConfig = settings.tvPowerConfigSnapshot()

    suspend fun powerOn(macOverride: String? = null): Result<Unit> =
        powerOn(loadConfig(), macOverride)

    /**
     * Samsung gets its own path, which can fall back to Wake-on-LAN. Every other brand, LG
     * included, is woken only by a Wake-on-LAN magic packet.
     */
    suspend fun powerOn(config: TvPowerConfig, macOverride: String? = null): Result<Unit> =
        when (config.brand) {
            TvBrand.SAMSUNG -> powerOnSamsung(config, macOverride)
            else -> powerOnWakeOnLan(config, macOverride)
        }

    private suspend fun powerOnWakeOnLan(config: TvPowerConfig, macOverride: String? = null): Result<Unit> {
        // A non-blank override wins over the stored MAC. A blank or whitespace-only override is
        // ignored rather than rejected, so the stored MAC is used.
        val mac = macOverride?.trim()?.takeIf { it.isNotBlank() } ?: config.macAddress.trim()
        if (mac.isBlank()) {
            return Result.failure(IllegalStateException("Configura la MAC de la TV en el panel"))
        }
        if (!WakeOnLanHelper.isValidMac(mac)) {
            return Result.failure(IllegalStateException("MAC inválida: $mac"))
        }
        // If normalization throws, the already validated string is sent as typed instead of
        // failing the wake.
        val normalized = runCatching { WakeOnLanHelper.normalizeMac(mac) }.getOrDefault(mac)
        DiagnosticLog.i("tvpower", "WOL wake mac=$normalized")
        return WakeOnLanHelper.sendMagicPacket(normalized, context = context)
    }

    /**
     * The order of checks matters. Without both an IP and a non-blank token, the code falls back
     * to Wake-on-LAN. A TV that already reports on succeeds with nothing sent, because powerOff
     * uses the same sendPowerToggle call and a toggle could turn it off. Only a TV that answers
     * but is not on gets KEY_POWER.
     */
    private suspend fun powerOnSamsung(config: TvPowerConfig, macOverride: String? = null): Result<Unit> {
        val ip = config.ip.trim()
        val token = config.samsungToken?.takeIf { it.isNotBlank() }
        if (ip.isBlank() || token == null) {
            DiagnosticLog.i("tvpower", "Samsung wake without token/IP, trying WOL")
            return powerOnWakeOnLan(config, macOverride)
        }
        val state = SamsungTvClient.getPowerState(ip)
        if (SamsungTvClient.isPoweredOn(state)) {
            DiagnosticLog.i("tvpower", "Samsung already on (state=$state), skip KEY_POWER")
            return Result.success(Unit)
        }
        // A null state means the TV gave no answer, so the only remaining option is a magic packet
        // to the MAC.
        if (state == null) {
            DiagnosticLog.i("tvpower", "Samsung unreachable by HTTP, trying WOL")
            return powerOnWakeOnLan(config, macOverride)
        }
        // A failed toggle is returned as-is, with no Wake-on-LAN fallback, because the TV did
        // answer the state query. On success, a refreshed non-blank token replaces the stored one.
        val newToken = SamsungTvClient.sendPowerToggle(ip, token).getOrElse { return Result.failure(it) }
        if (newToken.isNotBlank()) settings.setSamsungTvToken(newToken)
        DiagnosticLog.i("tvpower", "Samsung powerOn KEY_POWER OK ip=$ip state=$state")
        return Result.success(Unit)
    }

    /**
     * Tras despertar una Samsung, espera a que responda como encendida, hace una pausa corta
     * y entonces manda KEY_HDMI.
     */
    suspend fun openSamsungHdmiAfterWake() =
        openSamsungHdmiAfterWake(loadConfig())

    /**
     * Does nothing, silently, for brands other than Samsung or when the IP or token is missing,
     * because the key is sent with the stored token. Nothing is reported back to the caller.
     */
    suspend fun openSamsungHdmiAfterWake(config: TvPowerConfig) {
        if (config.brand != TvBrand.SAMSUNG) return
        val ip = config.ip.trim()
        val token = config.samsungToken?.takeIf { it.isNotBlank() } ?: return
        if (ip.isBlank()) return
        sendSamsungHdmiSelectorAfterWake(ip, token)
    }

    /**
     * Polls every 2 s for up to 45 s, then waits 3 s and checks once more before sending KEY_HDMI.
     * For example, a TV that first reports on at 9 s is seen at the 10 s poll, and the key goes
     * out at about 13 s. The second check means a TV that switched off again during the pause gets
     * no key.
     */
    private suspend fun sendSamsungHdmiSelectorAfterWake(ip: String, token: String) {
        // The deadline is wall-clock time and is only checked between polls. A slow getPowerState
        // call still runs to completion, so the total wait can exceed 45 s.
        val deadline = System.currentTimeMillis() + SAMSUNG_HDMI_BOOT_WAIT_MS
        var poweredOn = false
        while (System.currentTimeMillis() < deadline) {
            val state = SamsungTvClient.getPowerState(ip)
            if (SamsungTvClient.isPoweredOn(state)) {
                poweredOn = true
                break
            }
            delay(SAMSUNG_HDMI_POLL_MS)
        }
        if (!poweredOn) {
            DiagnosticLog.i("tvpower", "Samsung KEY_HDMI skipped — TV not on after wait ip=$ip")
            return
        }
        delay(SAMSUNG_HDMI_UI_DELAY_MS)
        val state = SamsungTvClient.getPowerState(ip)
        if (!SamsungTvClient.isPoweredOn(state)) {
            DiagnosticLog.i("tvpower", "Samsung KEY_HDMI skipped — TV no longer on ip=$ip")
            return
        }
        // A send failure is only logged, never propagated. On success, a non-blank refreshed token
        // is stored.
        SamsungTvClient.sendRemoteKey(ip, token, "KEY_HDMI")
            .onSuccess { newToken ->
                if (newToken.isNotBlank()) settings.setSamsungTvToken(newToken)
                DiagnosticLog.i("tvpower", "Samsung KEY_HDMI after wake OK ip=$ip")
            }
            .onFailure { e -> DiagnosticLog.w("tvpower", "Samsung KEY_HDMI after wake failed ip=$ip", e) }
    }

    suspend fun powerOff(): Result<Unit> = powerOff(loadConfig())

    /**
     * The IP is checked before the brand dispatch, so an unsupported brand with a blank IP still
     * gets the IP message. LG uses IP Control when it is configured and otherwise webOS SSAP with
     * the stored client key, where a blank key is passed as null.
     */
    suspend fun powerOff(config: TvPowerConfig): Result<Unit> {
        if (config.ip.isBlank()) {
            return Result.failure(IllegalStateException("Configura la IP de la TV en el panel"))
        }
        return when (config.brand) {
            TvBrand.LG -> {
                // The map turns the success value into the Unit returned by the log call. A
                // failure passes through unchanged.
                if (config.hasLgIpControl) {
                    LgIpControlClient.powerOff(config.ip, config.lgIpKeycode)
                        .map { DiagnosticLog.i("tvpower", "LG IP Control turnOff OK ip=${config.ip}") }
                } else {
                    val currentKey = config.lgClientKey?.takeIf { it.isNotBlank() }
                    val newKey = LgWebOsClient.turnOff(context, config.ip, currentKey)
                        .getOrElse { return Result.failure(it) }
                    if (newKey.isNotBlank()) settings.setLgWebOsClientKey(newKey)
                    DiagnosticLog.i("tvpower", "LG SSAP turnOff OK ip=${config.ip}")
                    Result.success(Unit)
                }
            }
            // Unlike powerOn, a missing token does not stop the toggle; null is passed on. Any
            // state that SamsungTvClient.isPoweredOn does not accept counts as already off, and
            // success is returned without sending anything.
            TvBrand.SAMSUNG -> {
                val token = config.samsungToken?.takeIf { it.isNotBlank() }
                val state = SamsungTvClient.getPowerState(config.ip)
                if (!SamsungTvClient.isPoweredOn(state)) {
                    DiagnosticLog.i("tvpower", "Samsung already off (state=$state), skip KEY_POWER")
                    return Result.success(Unit)
                }
                val newToken = SamsungTvClient.sendPowerToggle(config.ip, token)
                    .getOrElse { return Result.failure(it) }
                if (newToken.isNotBlank()) settings.setSamsungTvToken(newToken)
                DiagnosticLog.i("tvpower", "Samsung powerOff KEY_POWER OK ip=${config.ip}")
                Result.success(Unit)
            }
            else -> Result.failure(
                IllegalStateException(
                    "Marca «${config.brand.displayName}» sin control por red (usa LG o Samsung)",
                ),
            )
        }
    }

    suspend fun isPoweredOn(): Boolean? = isPoweredOn(loadConfig())

    /**
     * Returns one of three values. Null means no IP or a brand with no query path. False covers
     * both a real off report and any failed query, because failures fold into false through the
     * elvis operator. So callers cannot tell an unreachable LG or Samsung TV from one that is off.
     */
    suspend fun isPoweredOn(config: TvPowerConfig): Boolean? {
        if (config.ip.isBlank()) return null
        return when (config.brand) {
            TvBrand.LG ->
                if (config.hasLgIpControl) {
                    LgIpControlClient.queryStatus(config.ip, config.lgIpKeycode)
                        .getOrNull()?.let { isLgPoweredOn(it.powerState) }
                        ?: false
                } else {
                    val currentKey = config.lgClientKey?.takeIf { it.isNotBlank() }
                    LgWebOsClient.queryPowerState(context, config.ip, currentKey).getOrNull()?.let {
                        isLgPoweredOn(it)
                    } ?: false
                }
            TvBrand.SAMSUNG -> SamsungTvClient.getPowerState(config.ip)?.let {
                SamsungTvClient.isPoweredOn(it)
            } ?: false
            else -> null
        }
    }

    suspend fun ensurePowerOn(macOverride: String? = null): Result<Unit> =
        ensurePowerOn(loadConfig(), macOverride)

    /**
     * Checkpoints fall at 0, 30 s and 60 s, measured from the start, so time spent inside earlier
     * powerOn calls comes out of the next wait. For example, if the first powerOn takes 5 s, the
     * second check waits only 25 s. After the last attempt, one more check runs without waiting.
     * If the TV still does not report on, the last powerOn result is returned, which may be
     * success even though the TV never reported on.
     */
    suspend fun ensurePowerOn(config: TvPowerConfig, macOverride: String? = null): Result<Unit> {
        var lastResult: Result<Unit> = Result.success(Unit)
        val startedAt = System.currentTimeMillis()
        for ((index, checkpointMs) in ENSURE_CHECKPOINTS_MS.withIndex()) {
            val elapsed = System.currentTimeMillis() - startedAt
            val waitMs = checkpointMs - elapsed
            // If an attempt ran past the next checkpoint, waitMs is zero or negative and the check
            // runs at once.
            if (waitMs > 0) delay(waitMs)
            // Only true counts. A null from a blank IP or an unsupported brand is treated like
            // off, so powerOn is sent at every checkpoint.
            if (isPoweredOn(config) == true) {
                DiagnosticLog.i("tvpower", "ensurePowerOn OK attempt=${index + 1} at ${checkpointMs}ms")
                return Result.success(Unit)
            }
            DiagnosticLog.i("tvpower", "ensurePowerOn attempt=${index + 1} at ${checkpointMs}ms → powerOn")
            lastResult = powerOn(config, macOverride)
        }
        if (isPoweredOn(config) == true) return Result.success(Unit)
        return lastResult
    }

    suspend fun ensurePowerOff(): Result<Unit> = ensurePowerOff(loadConfig())

    /**
     * Mirrors ensurePowerOn, but only an explicit false counts as off. When isPoweredOn returns
     * null, powerOff is sent three times and its failure is returned. Because failed queries fold
     * into false, an unreachable LG or Samsung TV passes on the first check with no command sent.
     */
    suspend fun ensurePowerOff(config: TvPowerConfig): Result<Unit> {
        var lastResult: Result<Unit> = Result.success(Unit)
        val startedAt = System.currentTimeMillis()
        for ((index, checkpointMs) in ENSURE_CHECKPOINTS_MS.withIndex()) {
            val elapsed = System.currentTimeMillis() - startedAt
            val waitMs = checkpointMs - elapsed
            if (waitMs > 0) delay(waitMs)
            if (isPoweredOn(config) == false) {
                DiagnosticLog.i("tvpower", "ensurePowerOff OK attempt=${index + 1} at ${checkpointMs}ms")
                return Result.success(Unit)
            }
            DiagnosticLog.i("tvpower", "ensurePowerOff attempt=${index + 1} at ${checkpointMs}ms → powerOff")
            lastResult = powerOff(config)
        }
        if (isPoweredOn(config) == false) return Result.success(Unit)
        return lastResult
    }

    /**
     * Only the word "active", ignoring case and surrounding whitespace, counts as on. Null or any
     * other value counts as off.
     */
    private fun isLgPoweredOn(state: String?): Boolean =
        state?.trim()?.lowercase() == "active"

    /**
     * The keycode is normalized and saved before the probe, so it stays stored even when the probe
     * fails. An invalid keycode returns Failed without touching settings.
     */
    suspend fun pairLgIpControl(ip: String, keycode: String): LgIpControlClient.ConnectResult {
        val normalized = LgIpControlClient.normalizeKeycode(keycode)
            ?: return LgIpControlClient.ConnectResult.Failed(
                "Código inválido (8 caracteres A-Z/0-9, ej. AB12CD34)",
            )
        settings.setLgIpKeycode(normalized)
        val result = LgIpControlClient.probe(ip, normalized)
        if (result is LgIpControlClient.ConnectResult.Failed) {
            DiagnosticLog.w("tvpower", "LG IP Control probe failed: ${result.message}")
        }
        return result
    }

    /**
     * Passes the keycode to the probe without normalizing it and saves nothing, unlike
     * pairLgIpControl.
     */
    suspend fun probeLgIpControl(ip: String, keycode: String): LgIpControlClient.ConnectResult =
        LgIpControlClient.probe(ip, keycode)

    /**
     * Pairing always starts with no key. The client key from a Paired result is stored without the
     * blank check that probeLg applies.
     */
    suspend fun pairLg(ip: String): LgWebOsClient.ConnectResult {
        val result = LgWebOsClient.pair(context, ip, null)
        if (result is LgWebOsClient.ConnectResult.Paired) {
            settings.setLgWebOsClientKey(result.clientKey)
        }
        return result
    }

    /**
     * The token is stored only for a Paired result with a non-blank token.
     */
    suspend fun pairSamsung(ip: String): SamsungTvClient.ConnectResult {
        val result = SamsungTvClient.pair(ip, null)
        if (result is SamsungTvClient.ConnectResult.Paired && result.token.isNotBlank()) {
            settings.setSamsungTvToken(result.token)
        }
        return result
    }

    /**
     * A blank client key is passed as null. A Paired result with a non-blank key overwrites the
     * stored key.
     */
    suspend fun probeLg(ip: String, clientKey: String): LgWebOsClient.ConnectResult {
        val currentKey = clientKey.takeIf { it.isNotBlank() }
        val result = LgWebOsClient.probe(context, ip, currentKey)
        if (result is LgWebOsClient.ConnectResult.Paired && result.clientKey.isNotBlank()) {
            settings.setLgWebOsClientKey(result.clientKey)
        }
        return result
    }

    /**
     * Same pattern as probeLg: a blank token becomes null, and only a non-blank token from a
     * Paired result is stored.
     */
    suspend fun probeSamsung(ip: String, token: String): SamsungTvClient.ConnectResult {
        val currentToken = token.takeIf { it.isNotBlank() }
        val result = SamsungTvClient.probeConnection(ip, currentToken)
        if (result is SamsungTvClient.ConnectResult.Paired && result.token.isNotBlank()) {
            settings.setSamsungTvToken(result.token)
        }
        return result
    }

    suspend fun queryState(): Result<TvStateReport> = queryState(loadConfig())

    /**
     * Connection failures map to an "off" report on both LG paths. Pairing and configuration
     * errors still fail. The Samsung result is returned as-is, with no off mapping and no token
     * saved.
     */
    suspend fun queryState(config: TvPowerConfig): Result<TvStateReport> {
        if (config.ip.isBlank()) {
            return Result.failure(IllegalStateException("Configura la IP de la TV en el panel"))
        }
        return when (config.brand) {
            TvBrand.LG ->
                if (config.hasLgIpControl) {
                    LgIpControlClient.queryStatus(config.ip, config.lgIpKeycode)
                        .recover { e ->
                            unreachableOffReport(e) ?: return Result.failure(e)
                        }
                } else {
                    val currentKey = config.lgClientKey?.takeIf { it.isNotBlank() }
                    val (report, newKey) = LgWebOsClient.queryFullStatus(context, config.ip, currentKey)
                        .getOrElse { e ->
                            return unreachableOffReport(e)?.let { Result.success(it) } ?: Result.failure(e)
                        }
                    // The webOS query can hand back a refreshed client key along with the report.
                    // A non-blank key is saved before the report is returned.
                    if (newKey.isNotBlank()) settings.setLgWebOsClientKey(newKey)
                    Result.success(report)
                }
            TvBrand.SAMSUNG -> SamsungTvClient.queryStatus(config.ip, config.samsungToken)
            else -> Result.failure(
                IllegalStateException(
                    "Marca «${config.brand.displayName}» sin consulta por red (usa LG o Samsung)",
                ),
            )
        }
    }

    /**
     * Un fallo de conexión se trata como TV apagada (off).
     * Los errores de emparejamiento o de configuración no se enmascaran.
     */
    private fun unreachableOffReport(cause: Throwable): TvStateReport? {
        // Exceptions of these two types, or with messages mentioning pairing, a prompt,
        // configuration or invalid values in Spanish or English, are passed through as errors.
        // Anything else becomes powerState "off". For example, "Connection refused" maps to off,
        // but "pairing rejected" contains "pair" and yields null.
        if (cause is IllegalStateException || cause is IllegalArgumentException) return null
        val text = cause.message?.lowercase().orEmpty()
        if (text.contains("emparej") || text.contains("pair") || text.contains("prompt")) return null
        if (text.contains("configura") || text.contains("inválid") || text.contains("invalid")) return null
        return TvStateReport(powerState = "off")
    }

    suspend fun setInput(inputId: String): Result<Unit> = setInput(loadConfig(), inputId)

    /**
     * A blank inputId is rejected before the brand dispatch. For Samsung, inputId is sent as a
     * remote key name such as "KEY_HDMI". For LG, it goes to the input-switch call of whichever
     * transport is configured.
     */
    suspend fun setInput(config: TvPowerConfig, inputId: String): Result<Unit> {
        if (config.ip.isBlank()) {
            return Result.failure(IllegalStateException("Configura la IP de la TV en el panel"))
        }
        if (inputId.isBlank()) {
            return Result.failure(IllegalArgumentException("Fuente vacía"))
        }
        return when (config.brand) {
            TvBrand.LG ->
                if (config.hasLgIpControl) {
                    LgIpControlClient.setInput(config.ip, config.lgIpKeycode, inputId)
                } else {
                    val currentKey = config.lgClientKey?.takeIf { it.isNotBlank() }
                    val newKey = LgWebOsClient.switchInput(context, config.ip, currentKey, inputId)
                        .getOrElse { return Result.failure(it) }
                    if (newKey.isNotBlank()) settings.setLgWebOsClientKey(newKey)
                    Result.success(Unit)
                }
            TvBrand.SAMSUNG -> {
                val token = config.samsungToken?.takeIf { it.isNotBlank() }
                // The map returns Unit after saving any non-blank refreshed token and logging. A
                // send failure passes through unchanged.
                SamsungTvClient.sendRemoteKey(config.ip, token, inputId)
                    .map { newToken ->
                        if (newToken.isNotBlank()) settings.setSamsungTvToken(newToken)
                        DiagnosticLog.i("tvpower", "Samsung key $inputId OK ip=${config.ip}")
                    }
            }
            else -> Result.failure(
                IllegalStateException("Cambio de fuente solo disponible en LG webOS o Samsung Tizen"),
            )
        }
    }

    suspend fun setVolume(volume: Int): Result<Unit> = setVolume(loadConfig(), volume)

    /**
     * Only LG supports volume; Samsung falls into the else branch. The volume value is passed on
     * without any range check here.
     */
    suspend fun setVolume(config: TvPowerConfig, volume: Int): Result<Unit> {
        if (config.ip.isBlank()) {
            return Result.failure(IllegalStateException("Configura la IP de la TV en el panel"))
        }
        return when (config.brand) {
            TvBrand.LG ->
                if (config.hasLgIpControl) {
                    LgIpControlClient.setVolume(config.ip, config.lgIpKeycode, volume)
                } else {
                    val currentKey = config.lgClientKey?.takeIf { it.isNotBlank() }
                    val newKey = LgWebOsClient.setVolume(context, config.ip, currentKey, volume)
                        .getOrElse { return Result.failure(it) }
                    if (newKey.isNotBlank()) settings.setLgWebOsClientKey(newKey)
                    Result.success(Unit)
                }
            else -> Result.failure(
                IllegalStateException("Volumen remoto solo disponible en LG webOS"),
            )
        }
    }

    companion object {
        /** Tiempo máximo de espera a que la TV responda encendida antes de pulsar HDMI. */
        private const val SAMSUNG_HDMI_BOOT_WAIT_MS = 45_000L
        /**
         * The interval between power-state polls while waiting for a Samsung TV to come up before
         * KEY_HDMI.
         */
        private const val SAMSUNG_HDMI_POLL_MS = 2_000L

        /** Pausa tras confirmar el encendido, antes de KEY_HDMI. */
        private const val SAMSUNG_HDMI_UI_DELAY_MS = 3_000L

        /** Checkpoints tras comando: efecto inmediato, ~30 s y ~60 s. */
        private val ENSURE_CHECKPOINTS_MS = longArrayOf(0L, 30_000L, 60_000L)
    }
}
