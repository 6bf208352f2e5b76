/*
 * Controls a Samsung TV over the network. It pairs over a secure WebSocket channel, sends a fixed
 * set of remote-key clicks, and reads the power state and MAC address from the TV's HTTP
 * device-info endpoint on port 8001. Each WebSocket operation opens a fresh socket, either in pair
 * or in withSession, and builds the URL with wsUrl. The socket is wrapped in a SamsungSession, and
 * awaitConnect must return before any key is sent. The token from the connect event goes back to
 * callers, inside Paired or as the Result value, so they can pass it to later calls. Most failures
 * become a ConnectResult or a Result. An unlisted key in sendRemoteKey still throws.
 */
package com.lanvovia.player.util

import android.util.Base64
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object SamsungTvClient {
    private const val HTTP_PORT = 8001
    private const val WS_PORT = 8002
    private const val ENDPOINT = "samsung.remote.control"
    private const val APP_NAME = "GVT Player"
    /**
     * Bounds the whole pair call, including the time the user needs to accept the prompt on the
     * TV. When it runs out, pair reports PromptRequired, not Failed.
     */
    private const val PAIR_WAIT_MS = 90_000L
    /**
     * Bounds both the connect and the block in withSession. The timeout exception is caught as an
     * ordinary Exception, so connectOnce returns Failed and sendRemoteKey returns a failure
     * Result.
     */
    private const val SESSION_TIMEOUT_MS = 20_000L
    /**
     * sendKey suspends this long after each send, so the socket stays open at least this long
     * before the session block returns.
     */
    private const val KEY_DELAY_MS = 800L

    /**
     * Used both for the HTTP device info and for socket events, so fields this code does not read
     * are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * This is a getter, so every access reads the client from KtorWebSocketClient rather than
     * keeping its own.
     */
    private val http: HttpClient get() = KtorWebSocketClient.http

    const val KEY_POWER = "KEY_POWER"
    const val KEY_TV = "KEY_TV"
    const val KEY_HDMI = "KEY_HDMI"
    const val KEY_SOURCE = "KEY_SOURCE"

    /**
     * requireKey accepts only these four keys. KEY_POWER is left out of remoteInputOptions and is
     * reachable through sendPowerToggle and turnOff.
     */
    private val ALLOWED_KEYS = setOf(KEY_POWER, KEY_TV, KEY_HDMI, KEY_SOURCE)

    /**
     * Paired carries the token to store. PromptRequired means the TV must show or accept its
     * pairing prompt. Failed carries a message ready to show the user.
     */
    sealed class ConnectResult {
        data class Paired(val token: String) : ConnectResult()
        data object PromptRequired : ConnectResult()
        data class Failed(val message: String) : ConnectResult()
    }

    fun remoteInputOptions(): List<TvInputOption> = listOf(
        TvInputOption(KEY_TV, "TV"),
        TvInputOption(KEY_HDMI, "HDMI (selector)"),
        TvInputOption(KEY_SOURCE, "Fuentes"),
    )

    fun wsUrl(
        host: String,
        token: String? = null,
    ): String {
        val h = TvIpUtil.normalizeHost(host) ?: host.trim()
        val name = base64(APP_NAME)
        val url =
            buildString {
                append("wss://")
                append(h)
                append(":")
                append(WS_PORT)
                append("/api/v2/channels/")
                append(ENDPOINT)
                append("?name=")
                append(name)
            }
        val t = token?.trim().orEmpty()
        return if (t.isNotBlank()) "$url&token=$t" else url
    }

    /**
     * NO_WRAP keeps the encoded name free of line breaks, which would otherwise end up inside the
     * URL query.
     */
    private fun base64(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    suspend fun probeConnection(
        host: String,
        token: String?,
    ): ConnectResult {
        // With no token, no socket is opened and the caller is told to pair.
        if (token.isNullOrBlank()) return ConnectResult.PromptRequired
        return connectOnce(host, token)
    }

    /**
     * Unlike withSession, this connects even without a token and calls awaitConnect with pairing =
     * true, so unauthorized events are recorded in promptSeen instead of aborting. The loop then
     * waits for the connect event until PAIR_WAIT_MS runs out.
     */
    suspend fun pair(
        host: String,
        token: String?,
    ): ConnectResult {
        val normalized = TvIpUtil.normalizeHost(host) ?: return ConnectResult.Failed("IP de TV inválida: $host")
        return try {
            withTimeout(PAIR_WAIT_MS) {
                var paired: String? = null
                var promptSeen = false
                // The block ends once awaitConnect returns, which closes the socket. Only the
                // token is kept.
                http.webSocket(wsUrl(normalized, token)) {
                    val session = SamsungSession(this@webSocket)
                    paired =
                        session.awaitConnect(token, pairing = true) { prompted ->
                            promptSeen = promptSeen || prompted
                        }
                }
                when {
                    // Both vars are captured and changed inside the lambda, so Kotlin cannot
                    // smart-cast here and the !! is needed.
                    !paired.isNullOrBlank() -> ConnectResult.Paired(paired!!)
                    // A blank token from connect is PromptRequired if the TV prompted or no token
                    // was sent. Otherwise it is Failed. For example, a token was sent, the TV
                    // accepted it silently and returned none, and "  " trimmed to empty.
                    promptSeen || token.isNullOrBlank() -> ConnectResult.PromptRequired
                    else -> ConnectResult.Failed("La TV no respondió. Comprueba IP y red.")
                }
            }
        } catch (_: TimeoutCancellationException) {
            // A timeout here is read as the prompt still waiting for the user, not as a network
            // failure.
            ConnectResult.PromptRequired
        } catch (_: SamsungPairingRequiredException) {
            ConnectResult.PromptRequired
        } catch (e: Exception) {
            ConnectResult.Failed(e.message ?: "error de conexión")
        }
    }

    suspend fun sendPowerToggle(
        host: String,
        token: String?,
    ): Result<String> = sendRemoteKey(host, token, KEY_POWER)

    /**
     * Sends the same KEY_POWER click as sendPowerToggle. The power state is not checked first.
     */
    suspend fun turnOff(
        host: String,
        token: String?,
    ): Result<String> = sendPowerToggle(host, token)

    /**
     * Returns "on", "off" or "standby" in lowercase, any other value trimmed as is, and null if
     * the request fails or the field is missing.
     */
    suspend fun getPowerState(host: String): String? = normalizePowerState(fetchPowerStateHttp(host))

    /**
     * Only "on" counts, in any letter case and with any surrounding spaces. "standby" and null
     * give false.
     */
    fun isPoweredOn(powerState: String?): Boolean = powerState?.trim()?.lowercase() == "on"

    suspend fun sendRemoteKey(
        host: String,
        token: String?,
        key: String,
    ): Result<String> {
        // Runs outside runCatching, so an unlisted key throws IllegalArgumentException to the
        // caller before any connection is made.
        requireKey(key)
        if (token.isNullOrBlank()) {
            return Result.failure(SamsungPairingRequiredException("Empareja la TV Samsung en el player"))
        }
        return runCatching {
            // The Result value is the token from the connect event, either newly issued or the one
            // passed in. Callers can store it again.
            withSession(host, token) { session, t ->
                session.sendKey(key)
                DiagnosticLog.i("samsungtv", "$key sent")
                t
            }
        }
    }

    /**
     * Makes an HTTP read first and then one socket connect. The HTTP power state is kept even when
     * the socket fails, so the report can still carry a state next to the error.
     */
    suspend fun queryStatus(
        host: String,
        token: String?,
    ): Result<TvStateReport> {
        if (token.isNullOrBlank()) {
            return Result.failure(SamsungPairingRequiredException("Empareja la TV Samsung en el player"))
        }
        val powerFromHttp = normalizePowerState(fetchPowerStateHttp(host))
        val connected = connectOnce(host, token)
        return when (connected) {
            is ConnectResult.Paired ->
                Result.success(
                    TvStateReport(
                        powerState = powerFromHttp ?: "on",
                        inputs = remoteInputOptions(),
                    ),
                )
            ConnectResult.PromptRequired ->
                Result.failure(SamsungPairingRequiredException("Empareja la TV Samsung en el player"))
            is ConnectResult.Failed ->
                if (powerFromHttp != null) {
                    Result.success(
                        TvStateReport(
                            powerState = powerFromHttp,
                            inputs = remoteInputOptions(),
                            error = connected.message,
                        ),
                    )
                } else {
                    // Neither HTTP nor the socket answered, so the TV is reported "off", with the
                    // socket error attached.
                    Result.success(
                        TvStateReport(
                            powerState = "off",
                            inputs = remoteInputOptions(),
                            error = connected.message,
                        ),
                    )
                }
        }
    }

    /**
     * Returns the first field that is non-blank and valid, normalized. Example: wifiMac blank and
     * wiredMac "AA:BB:CC:DD:EE:FF" gives wiredMac normalized. Any HTTP or JSON error is logged and
     * gives null.
     */
    suspend fun fetchMacAddress(host: String): String? {
        val h = TvIpUtil.normalizeHost(host) ?: return null
        return try {
            val body = http.get("http://$h:$HTTP_PORT/api/v2/").bodyAsText()
            val root = json.parseToJsonElement(body).jsonObject
            val device = root["device"]?.jsonObject
            // First valid MAC among the known device fields, checked lazily in order
            listOf("wifiMac", "wiredMac", "ethernetMac", "mac")
                .asSequence()
                .mapNotNull { key ->
                    device?.get(key)?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotBlank() }
                }
                .firstOrNull { WakeOnLanHelper.isValidMac(it) }
                ?.let { WakeOnLanHelper.normalizeMac(it) }
        } catch (e: Exception) {
            DiagnosticLog.w("samsungtv", "fetchMacAddress failed", e)
            null
        }
    }

    private suspend fun fetchPowerStateHttp(host: String): String? {
        val h = TvIpUtil.normalizeHost(host) ?: return null
        return try {
            val body = http.get("http://$h:$HTTP_PORT/api/v2/").bodyAsText()
            val root = json.parseToJsonElement(body).jsonObject
            // The capitalized key is tried first, then the lower-case one.
            root["device"]?.jsonObject?.get("PowerState")?.jsonPrimitive?.content
                ?: root["device"]?.jsonObject?.get("powerState")?.jsonPrimitive?.content
        } catch (e: Exception) {
            DiagnosticLog.w("samsungtv", "HTTP GET /api/v2/ failed", e)
            null
        }
    }

    private fun normalizePowerState(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // For example, " Standby " becomes "standby" and " Unknown " becomes "Unknown".
        val v = raw.trim().lowercase()
        return when (v) {
            "on", "off", "standby" -> v
            else -> raw.trim()
        }
    }

    private suspend fun connectOnce(
        host: String,
        token: String?,
    ): ConnectResult =
        try {
            // The block only returns the token, so the session connects and then closes without
            // sending anything.
            val t = withSession(host, token) { _, tok -> tok }
            when {
                t.isNotBlank() -> ConnectResult.Paired(t)
                token.isNullOrBlank() -> ConnectResult.PromptRequired
                else -> ConnectResult.Paired(t)
            }
        } catch (_: SamsungPairingRequiredException) {
            ConnectResult.PromptRequired
        } catch (e: Exception) {
            ConnectResult.Failed(e.message ?: "error de conexión")
        }

    private suspend fun <T> withSession(
        host: String,
        token: String?,
        block: suspend (SamsungSession, String) -> T,
    ): T {
        val normalized = TvIpUtil.normalizeHost(host) ?: throw IllegalArgumentException("IP de TV inválida: $host")
        val url = wsUrl(normalized, token)
        // The logged URL is built without the token, so the token is not written to the log.
        DiagnosticLog.i("samsungtv", "connect ${wsUrl(normalized)}")
        return withTimeout(SESSION_TIMEOUT_MS) {
            var done: T? = null
            http.webSocket(url) {
                val session = SamsungSession(this@webSocket)
                val t = session.awaitConnect(token, pairing = false)
                done = block(session, t)
            }
            // A null returned by the block also ends up here, since done cannot tell it apart from
            // a missing result.
            done ?: error("Sesión Samsung sin resultado")
        }
    }

    private fun requireKey(key: String) {
        require(key in ALLOWED_KEYS) { "Tecla Samsung no soportada: $key" }
    }

    /**
     * Wraps one socket for one connect. It holds no state besides the socket, so a new one is made
     * per connection.
     */
    private class SamsungSession(private val ws: DefaultClientWebSocketSession) {
        // Reads events until the TV accepts the connection; returns the session token (or the existing one)
        suspend fun awaitConnect(
            existingToken: String?,
            pairing: Boolean,
            onPrompt: ((Boolean) -> Unit)? = null,
        ): String {
            while (true) {
                val msg = readMessage()
                // Messages without an event field are skipped, including unparsable frames that
                // readMessage turns into {}.
                val event = msg["event"]?.jsonPrimitive?.content ?: continue
                DiagnosticLog.i("samsungtv", "event=$event")
                when (event) {
                    in IGNORE_EVENTS -> continue
                    "ms.channel.unauthorized" -> {
                        // The callback hears about every prompt. Only pair passes one, and it
                        // keeps reading, while withSession gives up at once with a pairing error.
                        onPrompt?.invoke(true)
                        if (!pairing) {
                            throw SamsungPairingRequiredException(
                                "Debería aparecer un aviso en la TV. Acéptalo y vuelve a guardar.",
                            )
                        }
                        continue
                    }
                    "ms.channel.connect" -> {
                        // The TV's data.token is preferred. If it is blank, the caller's trimmed
                        // token is returned, which may be empty.
                        val token = msg["data"]?.jsonObject?.get("token")?.jsonPrimitive?.content?.trim()
                        return token?.takeIf { it.isNotBlank() } ?: (existingToken?.trim().orEmpty())
                    }
                    else -> error("Evento inesperado: $event")
                }
            }
        }

        suspend fun sendKey(dataOfCmd: String) {
            val payload =
                buildJsonObject {
                    put("method", "ms.remote.control")
                    put(
                        "params",
                        buildJsonObject {
                            put("Cmd", "Click")
                            put("DataOfCmd", dataOfCmd)
                            put("Option", "false")
                            put("TypeOfRemote", "SendRemoteKey")
                        },
                    )
                }.toString()
            ws.send(payload)
            delay(KEY_DELAY_MS)
        }

        // Skips non-text frames; unparsable text yields an empty object
        private suspend fun readMessage(): JsonObject {
            // receive throws once the channel is closed, so a socket the TV drops makes
            // awaitConnect fail instead of loop.
            var frame = ws.incoming.receive()
            while (frame !is Frame.Text) {
                frame = ws.incoming.receive()
            }
            return try {
                json.parseToJsonElement(frame.readText()).jsonObject
            } catch (_: Throwable) {
                buildJsonObject { }
            }
        }

        private companion object {
            /**
             * Status events that can arrive while connecting. awaitConnect skips them and keeps
             * waiting for connect or unauthorized.
             */
            val IGNORE_EVENTS =
                setOf(
                    "ms.channel.clientConnect",
                    "ms.channel.clientDisconnect",
                    "ms.channel.ready",
                    "ms.voiceApp.hide",
                    "ed.edenTV.update",
                )
        }
    }
}
