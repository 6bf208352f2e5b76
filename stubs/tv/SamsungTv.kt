// Stands in for a Samsung TV: the device-info HTTP endpoint on port 8001 (power state and MAC)
// and the remote-control WebSocket over TLS on port 8002, which shows a pairing prompt to an
// unknown client, hands out a token, and takes remote keys (KEY_POWER toggles standby).
package stubs.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory

class SamsungTv(
    private val host: String,
    val mac: String,
    /** What the person in front of the TV answers to the pairing prompt. */
    var acceptPairing: Boolean = true,
    private val promptMs: Long = 1_000,
    @Volatile var poweredOn: Boolean = false,
    private val httpPort: Int = 8001,
    wsPort: Int = 8002,
) : StandInSocketServer(InetSocketAddress(host, wsPort)) {
    private val tokens = mutableSetOf<String>()
    @Volatile var source = "TV"
    private var http: HttpServer? = null
    init {
        setWebSocketFactory(DefaultSSLWebSocketServerFactory(selfSignedTls(host)))
    }

    override fun startAndWait() {
        super.startAndWait()
        http = runCatching { HttpServer.create(InetSocketAddress(host, httpPort), 0) }
            .onFailure { super.stop() }.getOrThrow().apply {
                createContext("/api/v2/") { exchange ->
                    val body = buildJsonObject {
                        putJsonObject("device") {
                            // The device object holds only PowerState and wifiMac, while a real
                            // TV's reply carries many more fields.
                            put("PowerState", if (poweredOn) "on" else "standby")
                            put("wifiMac", mac)
                        }
                    }.toString().toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                start()
            }
    }

    override fun stop() {
        http?.stop(0)
        super.stop()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val uri = URI(handshake.resourceDescriptor)
        if (uri.path != "/api/v2/channels/samsung.remote.control") return conn.close(1008, "unknown channel")
        val token = uri.query.orEmpty().split('&').firstOrNull { it.startsWith("token=") }?.substringAfter('=')
        if (token != null && synchronized(tokens) { token in tokens }) return connected(conn, token)
        log("Samsung: pairing prompt shown")
        later(promptMs) {
            if (!conn.isOpen) return@later
            if (acceptPairing) {
                val newToken = UUID.randomUUID().toString().filter { it.isDigit() }.take(8)
                synchronized(tokens) { tokens += newToken }
                log("Samsung: pairing accepted")
                connected(conn, newToken)
            } else {
                log("Samsung: pairing refused")
                conn.send(buildJsonObject { put("event", "ms.channel.unauthorized") }.toString())
                conn.close()
            }
        }
    }

    private fun connected(conn: WebSocket, token: String) {
        conn.setAttachment(true)
        conn.send(buildJsonObject { put("event", "ms.channel.connect"); putJsonObject("data") { put("token", token) } }.toString())
    }

    override fun onMessage(conn: WebSocket, message: String) {
        if (conn.getAttachment<Boolean>() != true) return
        val msg = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        if (msg["method"]?.jsonPrimitive?.content != "ms.remote.control") return
        val key = msg["params"]?.jsonObject?.get("DataOfCmd")?.jsonPrimitive?.content
        when {
            // Only KEY_POWER, KEY_HDMI, KEY_TV and KEY_SOURCE change anything here; every other
            // key a real TV acts on is ignored.
            key == "KEY_POWER" -> poweredOn = !poweredOn
            // In standby only the power key does anything.
            !poweredOn -> return
            key == "KEY_HDMI" -> source = "HDMI"
            key == "KEY_TV" -> source = "TV"
            key == "KEY_SOURCE" -> source = "source menu"
            else -> return
        }
        log("Samsung: $key -> ${if (poweredOn) "on, $source" else "standby"}")
    }
}
