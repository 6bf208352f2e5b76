/*
 * Drives a TV over its SSAP JSON-over-WebSocket API: pairing, power off, power and input status,
 * input switching, volume and raw requests. Each remote call opens its own socket through
 * withLgConnection, which tries ws first and falls back to wss. withSession then builds an
 * LgSession, registers with the stored client key and runs the caller's block before the socket is
 * closed. LgSession holds the per-connection state: the client key the TV confirms and a counter
 * for message ids. Replies are read one frame at a time and matched to the request by id. Failures
 * mostly come back as Result, ConnectResult or null rather than exceptions.
 */
package com.lanvovia.player.util

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.random.Random

object LgWebOsClient {

    /**
     * Shared by the pairing asset and every incoming frame; lenient parsing plus ignored unknown
     * keys lets extra fields in TV replies pass.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private const val PORT = 3000
    private const val PORT_SSL = 3001
    /**
     * Budget for one registration and also, separately, for each single request, so a
     * multi-request session can run well past 20 s in total.
     */
    private const val SESSION_TIMEOUT_MS = 20_000L
    /**
     * Time the user gets to accept the pairing prompt on the TV before pair gives up.
     */
    private const val PAIR_WAIT_MS = 90_000L

    /**
     * Outcome of probe and pair: Paired carries the key to store, PromptRequired means the user
     * must accept pairing on the TV, and Failed carries a message meant for the user.
     */
    sealed class ConnectResult {
        data class Paired(val clientKey: String) : ConnectResult()
        data object PromptRequired : ConnectResult()
        data class Failed(val message: String) : ConnectResult()
    }

    fun normalizeHost(raw: String): String? = TvIpUtil.normalizeHost(raw)

    /**
     * Builds the socket URL on port 3000 (plain) or 3001 (TLS); if the host does not normalize,
     * the trimmed raw text is used as it is.
     */
    fun wsUrl(host: String, useSsl: Boolean = false): String {
        val h = normalizeHost(host) ?: host.trim()
        return if (useSsl) "wss://$h:$PORT_SSL" else "ws://$h:$PORT"
    }

    suspend fun probe(
        context: Context,
        host: String,
        clientKey: String?,
    ): ConnectResult {
        // Without a stored key there is nothing to verify, so the user is sent to pairing without
        // opening a socket.
        if (clientKey.isNullOrBlank()) return ConnectResult.PromptRequired
        return try {
            // Registration inside withSession is the real check: a rejected key raises
            // LgPairingRequiredException, which maps to PromptRequired below.
            withSession(context, host, clientKey) {
                // Any light request confirms the session works; if the power service fails for any
                // reason the foreground-app query is tried, and only a second failure turns into
                // Failed.
                runCatching { request("ssap://com.webos.service.tvpower/power/getPowerState") }
                    .getOrElse { request("ssap://com.webos.applicationManager/getForegroundAppInfo") }
                ConnectResult.Paired(clientKey)
            }
        } catch (_: LgPairingRequiredException) {
            ConnectResult.PromptRequired
        } catch (e: Exception) {
            ConnectResult.Failed(userMessage(e))
        }
    }

    suspend fun pair(
        context: Context,
        host: String,
        clientKey: String?,
    ): ConnectResult {
        // Pairing needs a valid host up front because it bypasses withSession, which would
        // otherwise do this check.
        val h = normalizeHost(host) ?: return ConnectResult.Failed("IP de TV inválida: $host")
        return try {
            withLgConnection(h) {
                // A null initial key makes the register message carry only the asset's content,
                // which asks the TV to prompt the user.
                val session = LgSession(context, this, null)
                val pairWait = session.waitForPairing(context, deadlineMs = System.currentTimeMillis() + PAIR_WAIT_MS)
                // A blank key means the wait ended without the TV issuing one, whether or not a
                // prompt was shown.
                if (pairWait.clientKey.isNotBlank()) {
                    ConnectResult.Paired(pairWait.clientKey)
                } else {
                    ConnectResult.PromptRequired
                }
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here; any other CancellationException counts as a benign end
            // of the wait and ends as PromptRequired.
            currentCoroutineContext().ensureActive()
            if (isBenignWaitEnd(e)) ConnectResult.PromptRequired else throw e
        } catch (e: Exception) {
            ConnectResult.Failed(userMessage(e))
        }
    }

    suspend fun turnOff(
        context: Context,
        host: String,
        clientKey: String?,
    ): Result<String> = runCatching {
        // Returns the key confirmed during registration, which callers can store in place of the
        // one they passed in.
        withSession(context, host, clientKey) {
            request("ssap://com.webos.service.tvpower/power/turnOff")
            DiagnosticLog.i("lgwebos", "turnOff OK")
            sessionClientKey
        }
    }

    suspend fun queryPowerState(
        context: Context,
        host: String,
        clientKey: String?,
    ): Result<String> = runCatching {
        withSession(context, host, clientKey) {
            val payload = request("ssap://com.webos.service.tvpower/power/getPowerState")
            // A missing payload or missing state field gives the fixed fallback text instead of a
            // failure.
            payload?.get("state")?.jsonPrimitive?.content ?: "desconocido"
        }
    }

    suspend fun queryFullStatus(
        context: Context,
        host: String,
        clientKey: String?,
    ): Result<Pair<TvStateReport, String>> = runCatching {
        withSession(context, host, clientKey) {
            // All status queries share one registered session, so the socket is opened only once
            // for the whole report.
            val state = queryStatusInSession(this@withSession)
            state to sessionClientKey
        }
    }

    /** Dirección MAC vía SSAP; null si falla. */
    suspend fun fetchMacAddress(
        context: Context,
        host: String,
        clientKey: String?,
    ): String? {
        // Returns null at once without a key, since registration could not succeed.
        if (clientKey.isNullOrBlank()) return null
        return try {
            withSession(context, host, clientKey) {
                val payload = request("ssap://com.webos.service.connectionmanager/getinfo")
                // The wired adapter's address wins over the Wi-Fi one; a blank address counts as
                // absent, so the next key is tried.
                listOf("wiredInfo", "wifiInfo").firstNotNullOfOrNull { key ->
                    (payload?.get(key) as? JsonObject)?.get("macAddress")?.jsonPrimitive?.content?.trim()
                        ?.takeIf { it.isNotBlank() }
                }
            }
        } catch (e: Exception) {
            DiagnosticLog.w("lgwebos", "fetchMacAddress failed", e)
            null
        }
    }

    /**
     * Collects power, input list, current input and volume. Each query goes through
     * requestOptional, so a service the TV lacks gives a null field, while other errors abort the
     * whole report.
     */
    private suspend fun queryStatusInSession(session: LgSession): TvStateReport {
        val powerPayload = session.requestOptional("ssap://com.webos.service.tvpower/power/getPowerState")
        val power = powerPayload?.get("state")?.jsonPrimitive?.content ?: "desconocido"

        val listPayload = session.requestOptional("ssap://tv/getExternalInputList")
        var inputs = parseExternalInputs(listPayload)
        // Falls back to launch points when the external input list is empty or the service is
        // absent, keeping only entries that look like inputs.
        if (inputs.isEmpty()) {
            val launchPointsPayload = session.requestOptional("ssap://com.webos.applicationManager/listLaunchPoints")
            inputs = parseLaunchPointInputs(launchPointsPayload)
        }

        val fg = session.requestOptional("ssap://com.webos.applicationManager/getForegroundAppInfo")
        // The foreground app id stands in for the current input, because apps such as live TV or
        // an HDMI launcher are what the TV reports in front.
        var inputId = fg?.get("appId")?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotBlank() }
        var inputLabel = fg?.get("appName")?.jsonPrimitive?.content?.trim()
            ?: fg?.get("windowLabel")?.jsonPrimitive?.content?.trim()

        // Sin appId del foreground, consultar la entrada actual.
        if (inputId.isNullOrBlank()) {
            // Tries the externalinput service first and the older tv path only when the first
            // yields null.
            val currentInput = session.requestOptional("ssap://com.webos.service.externalinput/getCurrentInput")
                ?: session.requestOptional("ssap://tv/getCurrentInput")
            inputId = currentInputId(currentInput)
        }

        // Matches ids without regard to case, so an id differing only in letter case still picks
        // up the list's label.
        val mapped = inputs.find { it.id.equals(inputId, ignoreCase = true) }?.label
        // Label precedence is list label, foreground app name, derived label, then the raw id.
        // Example: id "HDMI_2", not in the list and with no foreground name, reaches
        // labelForInputId and becomes "HDMI 2".
        inputLabel = mapped ?: inputLabel ?: labelForInputId(inputId) ?: inputId?.replace('_', ' ')

        val audioPayload = session.requestOptional("ssap://audio/getVolume")
        // Prefers "volume" over "volumeLevel"; a value that is not an integer yields null rather
        // than an error.
        val volume = audioPayload?.get("volume")?.jsonPrimitive?.content?.toIntOrNull()
            ?: audioPayload?.get("volumeLevel")?.jsonPrimitive?.content?.toIntOrNull()

        return TvStateReport(
            power,
            inputLabel,
            inputId,
            volume,
            inputs,
        )
    }

    /**
     * Tries inputId, deviceId and id in that order and treats a blank result as no id.
     */
    private fun currentInputId(payload: JsonObject?): String? {
        val id = payload?.get("inputId")?.jsonPrimitive?.content
            ?: payload?.get("deviceId")?.jsonPrimitive?.content
            ?: payload?.get("id")?.jsonPrimitive?.content
        return id?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Maps known app ids to short labels. Example: "com.webos.app.hdmi3" gives "HDMI 3", and
     * "com.webos.app.hdmi" alone gives "HDMI".
     */
    private fun labelForInputId(inputId: String?): String? {
        if (inputId.isNullOrBlank()) return null
        val id = inputId.lowercase()
        return when {
            id == "com.webos.app.livetv" -> "TV"
            id.startsWith("com.webos.app.hdmi") -> {
                val n = id.removePrefix("com.webos.app.hdmi")
                if (n.isBlank()) "HDMI" else "HDMI $n"
            }
            // Uses the caller's original casing, so "HDMI_1" becomes "HDMI 1".
            id.startsWith("hdmi") -> inputId.replace('_', ' ')
            else -> null
        }
    }

    /**
     * Turns launch points into input options, preferring title, then label, then a derived label,
     * then the id itself.
     */
    private fun parseLaunchPointInputs(payload: JsonObject?): List<TvInputOption> {
        val launchPoints = payload?.get("launchPoints")?.jsonArray ?: return emptyList()
        return launchPoints.mapNotNull { el ->
            val obj = el.jsonObject
            val id = obj["id"]?.jsonPrimitive?.content?.trim().orEmpty()
            // Entries with a blank id or an id that is not an input are dropped.
            if (id.isBlank() || !isInputLaunchPoint(id)) return@mapNotNull null
            val label = obj["title"]?.jsonPrimitive?.content?.trim()
                ?: obj["label"]?.jsonPrimitive?.content?.trim()
                ?: labelForInputId(id) ?: id
            TvInputOption(id, label)
        }
    }

    /**
     * Accepts the live TV app and any id containing "hdmi" in any case.
     */
    private fun isInputLaunchPoint(id: String): Boolean {
        val l = id.lowercase()
        return l.startsWith("com.webos.app.hdmi") ||
            l == "com.webos.app.livetv" ||
            l.contains("hdmi") ||
            l.startsWith("hdmi_")
    }

    suspend fun switchInput(
        context: Context,
        host: String,
        clientKey: String?,
        inputId: String,
    ): Result<String> = runCatching {
        withSession(context, host, clientKey) {
            switchInputInSession(this@withSession, inputId)
            DiagnosticLog.i("lgwebos", "switchInput OK id=$inputId")
            sessionClientKey
        }
    }

    private suspend fun switchInputInSession(session: LgSession, inputId: String) {
        val id = inputId.trim()
        // Ids in the com.webos. namespace are apps, so they are launched directly instead of going
        // through switchInput.
        if (id.startsWith("com.webos.", ignoreCase = true)) {
            session.request(
                "ssap://system.launcher/launch",
                buildJsonObject { put("id", id) },
            )
            return
        }
        // Computed before the attempt so the launcher fallback is ready if switchInput yields
        // nothing.
        val launcherId = hdmiSwitchIdToLaunchId(id)
        val switched = session.requestOptional(
            "ssap://tv/switchInput",
            buildJsonObject { put("id", id) },
        )
        // A null reply covers a skipped missing service, a wait that ran out, or a reply with no
        // payload. Any of these leads to the launcher fallback, or to a failure when no HDMI
        // number can be found.
        if (switched == null && launcherId != null) {
            session.request(
                "ssap://system.launcher/launch",
                buildJsonObject { put("id", launcherId) },
            )
        } else if (switched == null) {
            throw IllegalStateException("No se pudo cambiar a $id")
        }
    }

    private fun hdmiSwitchIdToLaunchId(id: String): String? {
        // Takes the first "HDMI" followed by optional separators and digits, in any case. Example:
        // "hdmi-10" gives "com.webos.app.hdmi10", while "AV_1" gives null.
        val match = Regex("""(?i)HDMI[_\s-]*(\d+)""").find(id) ?: return null
        return "com.webos.app.hdmi${match.groupValues[1]}"
    }

    suspend fun setVolume(
        context: Context,
        host: String,
        clientKey: String?,
        volume: Int,
    ): Result<String> = runCatching {
        withSession(context, host, clientKey) {
            // The value is sent unchanged; no range check happens here.
            request(
                "ssap://audio/setVolume",
                buildJsonObject { put("volume", volume) },
            )
            DiagnosticLog.i("lgwebos", "setVolume OK volume=$volume")
            sessionClientKey
        }
    }

    private fun parseExternalInputs(payload: JsonObject?): List<TvInputOption> {
        val devices = payload?.get("devices")?.jsonArray
            ?: payload?.get("externalInputList")?.jsonArray
            ?: return emptyList()
        return devices.mapNotNull { el ->
            val obj = el.jsonObject
            val id = obj["id"]?.jsonPrimitive?.content?.trim().orEmpty()
            if (id.isBlank()) return@mapNotNull null
            val label = obj["label"]?.jsonPrimitive?.content?.trim()
                ?: obj["appName"]?.jsonPrimitive?.content?.trim()
                ?: obj["name"]?.jsonPrimitive?.content?.trim()
                ?: id.replace('_', ' ')
            TvInputOption(id, label)
        }
    }

    suspend fun request(
        context: Context,
        host: String,
        clientKey: String?,
        uri: String,
        payload: JsonObject = buildJsonObject {},
    ): Result<JsonObject> = runCatching {
        withSession(context, host, clientKey) {
            // A request that ends with no payload, such as a timeout, is reported as a failure
            // instead of an empty object.
            request(uri, payload) ?: throw IllegalStateException("respuesta vacía SSAP")
        }
    }

    /**
     * Rewrites the cancelled-channel message into a hint to accept on the TV and retry, and
     * replaces a blank message with a generic pairing error.
     */
    private fun userMessage(e: Exception): String {
        val msg = e.message?.trim().orEmpty()
        return when {
            msg.contains("channel was cancelled", ignoreCase = true) ->
                "Tiempo agotado — acepta en la TV y pulsa Emparejar otra vez"
            msg.isBlank() -> "error de emparejamiento"
            else -> msg
        }
    }

    /**
     * Matches by type or by "cancel", "timeout" or "closed" anywhere in the lower-cased message.
     */
    private fun isBenignWaitEnd(e: Throwable): Boolean {
        val m = e.message?.lowercase().orEmpty()
        return e is CancellationException || m.contains("cancel") || m.contains("timeout") || m.contains("closed")
    }

    private suspend fun <T> withLgConnection(
        host: String,
        block: suspend LgWebOsSocketTransport.() -> T,
    ): T {
        var lastError: Exception? = null
        // Only a failure to connect moves on to wss; once a socket is open, the block's result or
        // exception is final.
        for (url in listOf(wsUrl(host), wsUrl(host, useSsl = true))) {
            val transport = try {
                DiagnosticLog.i("lgwebos", "connect $url")
                LgWebOsSocketTransport.connect(url)
            } catch (e: Exception) {
                lastError = e
                if (url.startsWith("ws://")) {
                    DiagnosticLog.w("lgwebos", "ws:// failed, trying wss://", e)
                }
                continue
            }
            // The finally closes the socket whether the block returns or throws, so each
            // connection lasts exactly one block.
            try {
                return transport.block()
            } finally {
                transport.close()
            }
        }
        // When both URLs fail, the wss error is the one rethrown, since it is recorded last.
        throw lastError ?: IllegalStateException("No se pudo conectar a la TV LG")
    }

    private suspend fun <T> withSession(
        context: Context,
        host: String,
        clientKey: String?,
        block: suspend LgSession.() -> T,
    ): T {
        // An invalid host fails before any socket opens; the public callers turn this into a
        // failed Result or Failed.
        val h = normalizeHost(host)
            ?: throw IllegalArgumentException("IP de TV inválida: $host")
        // The deadline starts before connecting, so time spent connecting is taken from the
        // registration budget.
        val deadline = System.currentTimeMillis() + SESSION_TIMEOUT_MS
        return withLgConnection(h) {
            val session = LgSession(context, this, clientKey)
            session.register(deadline)
            session.block()
        }
    }

    private fun loadPairingPayload(context: Context, clientKey: String?): JsonObject {
        // Reads the asset on every register, so each call gets a fresh mutable copy to modify.
        val raw = context.assets.open("lg_webos_pairing.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        val payload = json.parseToJsonElement(raw).jsonObject.toMutableMap()
        // The key is inserted or overwritten only when non-blank; otherwise the asset content is
        // sent as it is.
        if (!clientKey.isNullOrBlank()) {
            payload["client-key"] = JsonPrimitive(clientKey)
        }
        return JsonObject(payload)
    }

    /**
     * Result of waitForPairing: clientKey is blank when none arrived, and tvPrompted records
     * whether a prompt frame was seen.
     */
    data class PairWaitResult(
        val clientKey: String,
        val tvPrompted: Boolean,
    )

    /** Sesión SSAP con CIDs únicos. */
    class LgSession(
        private val context: Context,
        private val transport: LgWebOsSocketTransport,
        initialKey: String?,
    ) {
        /**
         * Starts as the caller's trimmed key or empty, and is replaced whenever a frame carries a
         * client key.
         */
        var sessionClientKey: String = initialKey?.trim().orEmpty()
        private var cidCounter = 0
        /**
         * Random per session so ids from separate connections are unlikely to collide.
         */
        private val cidPrefix = Random.nextInt().toString(16).padStart(8, '0')

        /**
         * Needs a key confirmed on the first reply; otherwise it throws
         * LgPairingRequiredException, which probe maps to PromptRequired.
         */
        suspend fun register(deadlineMs: Long) {
            val key = sendRegisterAndWait(context, sessionClientKey.takeIf { it.isNotBlank() }, deadlineMs)
            if (key.isBlank()) {
                throw LgPairingRequiredException(
                    "Acepta «LG Connect Apps» en la TV y pulsa Emparejar de nuevo",
                )
            }
            sessionClientKey = key
        }

        /**
         * Sends one keyless register, then keeps reading frames until a key arrives or the
         * deadline passes.
         */
        suspend fun waitForPairing(context: Context, deadlineMs: Long): PairWaitResult {
            var tvPrompted = false
            val registerId = sendRegister(context, clientKey = null)
            DiagnosticLog.i("lgwebos", "pair register sent id=$registerId")
            // Each read may return Timeout for an unrelated frame or a frame that did not parse,
            // so the loop keeps going until the wall-clock deadline.
            while (System.currentTimeMillis() < deadlineMs) {
                when (val outcome = readRegisterOutcome(registerId, deadlineMs)) {
                    ReadOutcome.Key -> return PairWaitResult(sessionClientKey, tvPrompted = true)
                    ReadOutcome.Prompt -> {
                        tvPrompted = true
                        DiagnosticLog.i("lgwebos", "PROMPT — debería salir aviso en la TV")
                    }
                    // A Timeout does nothing here and lets the loop read again.
                    ReadOutcome.Timeout, ReadOutcome.Closed -> if (outcome == ReadOutcome.Closed) break
                }
            }
            // Returns whatever key state was reached; a blank key with tvPrompted true means the
            // user saw the prompt but did not accept in time.
            return PairWaitResult(sessionClientKey.takeIf { it.isNotBlank() }.orEmpty(), tvPrompted)
        }

        /**
         * Each request gets a fresh 20 s deadline, independent of the session's registration
         * deadline.
         */
        suspend fun request(uri: String, payload: JsonObject = buildJsonObject {}): JsonObject? {
            val deadline = System.currentTimeMillis() + SESSION_TIMEOUT_MS
            return sendAndAwait(type = "request", uri, payload, deadline)
        }

        /**
         * Turns "missing service" errors into null so callers can try another endpoint; any other
         * failure is still thrown.
         */
        suspend fun requestOptional(uri: String, payload: JsonObject = buildJsonObject {}): JsonObject? {
            return try {
                request(uri, payload)
            } catch (e: Exception) {
                val msg = e.message?.lowercase().orEmpty()
                // Matches the TV's error text, which sendAndAwait puts in the exception message,
                // without regard to case.
                if (msg.contains("404") || msg.contains("no such service") || msg.contains("not found")) {
                    DiagnosticLog.w("lgwebos", "optional skip $uri: ${e.message}")
                    null
                } else {
                    throw e
                }
            }
        }

        /**
         * Reads a single frame only, so a prompt or unrelated frame in first place counts as no
         * key.
         */
        private suspend fun sendRegisterAndWait(context: Context, clientKey: String?, deadlineMs: Long): String {
            val registerId = sendRegister(context, clientKey)
            val outcome = readRegisterOutcome(registerId, deadlineMs)
            return if (outcome == ReadOutcome.Key) sessionClientKey else ""
        }

        /**
         * Returns the id used, so readRegisterOutcome can tell the reply to this register from
         * other frames.
         */
        private fun sendRegister(context: Context, clientKey: String?): String {
            val pairing = loadPairingPayload(context, clientKey)
            val cid = nextCid()
            transport.send(
                buildJsonObject {
                    put("id", cid)
                    put("type", "register")
                    put("payload", pairing)
                }.toString(),
            )
            return cid
        }

        /**
         * Classifies one frame. A "registered" frame with a key and an "error" frame are handled
         * whatever their id, and an error throws. Other frames count only when their id matches.
         */
        private suspend fun readRegisterOutcome(registerId: String, deadlineMs: Long): ReadOutcome {
            val root = readJsonFrame(deadlineMs) ?: return ReadOutcome.Timeout
            val type = root["type"]?.jsonPrimitive?.content
            val id = root["id"]?.jsonPrimitive?.content
            DiagnosticLog.i("lgwebos", "recv type=$type id=$id")

            if (type == "registered") {
                val key = root["payload"]?.jsonObject?.get("client-key")?.jsonPrimitive?.content?.trim().orEmpty()
                if (key.isNotBlank()) {
                    sessionClientKey = key
                    return ReadOutcome.Key
                }
            } else if (type == "error") {
                val err = root["error"]?.jsonPrimitive?.content ?: "error SSAP"
                throw IllegalStateException(err)
            }

            // Frames belonging to other messages are treated like a timeout, so the caller simply
            // reads again.
            if (id != registerId) return ReadOutcome.Timeout

            val payload = root["payload"]?.jsonObject ?: return ReadOutcome.Timeout
            val key = payload["client-key"]?.jsonPrimitive?.content?.trim().orEmpty()
            if (key.isNotBlank()) {
                sessionClientKey = key
                return ReadOutcome.Key
            }
            // A matching reply with a payload but no key means the TV is asking the user to
            // accept.
            return ReadOutcome.Prompt
        }

        /**
         * Sends one message and reads frames until the reply with the same id arrives, dropping
         * the others.
         */
        private suspend fun sendAndAwait(
            type: String,
            uri: String?,
            payload: JsonObject,
            deadlineMs: Long,
        ): JsonObject? {
            val cid = nextCid()
            transport.send(
                buildJsonObject {
                    put("id", cid)
                    put("type", type)
                    if (uri != null) put("uri", uri)
                    put("payload", payload)
                }.toString(),
            )
            // Gives up without reading if the send alone used up the deadline.
            if (System.currentTimeMillis() >= deadlineMs) return null
            var root = readJsonFrame(deadlineMs)
            while (root != null) {
                val msgType = root["type"]?.jsonPrimitive?.content
                // An error frame aborts the wait even if its id belongs to another message.
                if (msgType == "error") {
                    val err = root["error"]?.jsonPrimitive?.content ?: "error SSAP"
                    throw IllegalStateException(err)
                }
                val id = root["id"]?.jsonPrimitive?.content
                if (id == cid) {
                    return root["payload"]?.jsonObject
                }
                if (System.currentTimeMillis() >= deadlineMs) return null
                root = readJsonFrame(deadlineMs)
            }
            // Reached when a read returns nothing, including a frame that failed to parse, so such
            // a frame ends the wait like a timeout.
            return null
        }

        private suspend fun readJsonFrame(deadlineMs: Long): JsonObject? {
            val text = transport.receiveText(deadlineMs) ?: return null
            // Unparsable text or a JSON value that is not an object gives null rather than an
            // exception.
            return runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        }

        private fun nextCid(): String {
            // Ids are the prefix plus a four-digit hex counter; example: counter 26 gives prefix
            // followed by "001a".
            return "$cidPrefix${(cidCounter++).toString(16).padStart(4, '0')}"
        }

        private enum class ReadOutcome { Key, Prompt, Timeout, Closed }
    }
}
