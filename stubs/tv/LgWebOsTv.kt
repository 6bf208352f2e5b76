// Stands in for an LG webOS TV's remote-control WebSocket (SSAP on port 3000): the register
// handshake with an on-screen pairing prompt that hands out a client key, then the ssap://
// requests the player sends (power state, turn off, volume, inputs, foreground app, MAC).
package stubs.tv

import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake

class LgWebOsTv(
    host: String,
    val mac: String,
    /** What the person in front of the TV answers to the pairing prompt. */
    var acceptPairing: Boolean = true,
    private val promptMs: Long = 1_000,
    port: Int = 3000,
) : StandInSocketServer(InetSocketAddress(host, port)) {
    class Input(val id: String, val label: String, val appId: String)

    val inputs = (1..3).map { Input("HDMI_$it", "HDMI $it", "com.webos.app.hdmi$it") }
    /**
     * Client keys are held only in memory, so each one is forgotten when this object goes away,
     * while a real TV keeps its paired clients across restarts.
     */
    private val clientKeys = mutableSetOf<String>()
    @Volatile var poweredOn = true
    @Volatile var volume = 10
    @Volatile var foregroundAppId = inputs[0].appId

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        val id = msg["id"]?.jsonPrimitive?.content
        val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (msg["type"]?.jsonPrimitive?.content) {
            "register" -> register(conn, id, payload)
            "request" ->
                if (conn.getAttachment<Boolean>() == true) request(conn, id, msg["uri"]?.jsonPrimitive?.content, payload)
                else error(conn, id, "401 insufficient permissions (not registered)")
        }
    }

    private fun register(conn: WebSocket, id: String?, payload: JsonObject) {
        val key = payload["client-key"]?.jsonPrimitive?.content
        if (key != null && synchronized(clientKeys) { key in clientKeys }) return registered(conn, id, key)
        if (payload["pairingType"]?.jsonPrimitive?.content != "PROMPT") return error(conn, id, "400 unsupported pairingType")
        send(conn, buildJsonObject { put("type", "response"); put("id", id); putJsonObject("payload") { put("pairingType", "PROMPT"); put("returnValue", true) } })
        log("LG webOS: pairing prompt shown")
        // The prompt is answered after promptMs from acceptPairing alone, where a real TV waits
        // for someone to press a button on its remote.
        later(promptMs) {
            if (!conn.isOpen) return@later
            if (acceptPairing) {
                val newKey = UUID.randomUUID().toString().replace("-", "")
                synchronized(clientKeys) { clientKeys += newKey }
                log("LG webOS: pairing accepted")
                registered(conn, id, newKey)
            } else {
                log("LG webOS: pairing refused")
                error(conn, id, "403 User rejected pairing")
            }
        }
    }

    private fun registered(conn: WebSocket, id: String?, key: String) {
        conn.setAttachment(true)
        send(conn, buildJsonObject { put("type", "registered"); put("id", id); putJsonObject("payload") { put("client-key", key) } })
    }

    private fun request(conn: WebSocket, id: String?, uri: String?, payload: JsonObject) {
        val reply = buildJsonObject {
            put("returnValue", true)
            // Only these URIs are served, and getPowerState reports just Active or Suspend, where
            // a real TV also has other states such as Screen Off.
            when (uri) {
                "ssap://com.webos.service.tvpower/power/getPowerState" -> put("state", if (poweredOn) "Active" else "Suspend")
                "ssap://com.webos.service.tvpower/power/turnOff", "ssap://system/turnOff" -> {
                    poweredOn = false
                    log("LG webOS: turned off")
                }
                "ssap://com.webos.applicationManager/getForegroundAppInfo" -> put("appId", foregroundAppId)
                "ssap://tv/getExternalInputList" -> putJsonArray("devices") {
                    inputs.forEach { add(buildJsonObject { put("id", it.id); put("label", it.label); put("appId", it.appId) }) }
                }
                "ssap://audio/getVolume" -> put("volume", volume)
                "ssap://audio/setVolume" -> volume = payload["volume"]!!.jsonPrimitive.int.coerceIn(0, 100)
                "ssap://tv/switchInput" -> foregroundAppId = inputs.firstOrNull { it.id == payload["id"]?.jsonPrimitive?.content }?.appId
                    ?: return error(conn, id, "400 unknown input")
                "ssap://system.launcher/launch" -> foregroundAppId = inputs.firstOrNull { it.appId == payload["id"]?.jsonPrimitive?.content }?.appId
                    ?: return error(conn, id, "400 unknown app")
                "ssap://com.webos.service.connectionmanager/getinfo" -> putJsonObject("wiredInfo") { put("macAddress", mac) }
                else -> return error(conn, id, "404 no such service or method")
            }
        }
        send(conn, buildJsonObject { put("type", "response"); put("id", id); put("payload", reply) })
    }

    private fun error(conn: WebSocket, id: String?, text: String) =
        send(conn, buildJsonObject { put("type", "error"); put("id", id); put("error", text) })

    private fun send(conn: WebSocket, frame: JsonObject) {
        if (conn.isOpen) conn.send(frame.toString())
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit
}
