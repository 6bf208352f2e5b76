package stubs.backend

// Stand-in for the backend's Realtime service (Phoenix channels over a WebSocket): clients join
// topics, each join may subscribe to row changes of one table with a filter, and broadcast
// events reach every client joined to their topic. A join's reply echoes its subscriptions and a
// `system` event tells that they are live; the player reads both as a refresh on (re)connect.

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class Realtime {
    /** One socket: its outgoing frames and, per joined topic, its postgres_changes subscriptions. */
    private class Client {
        val out = Channel<String>(Channel.UNLIMITED)
        val topics = ConcurrentHashMap<String, List<JsonObject>>()
    }

    private val clients = CopyOnWriteArrayList<Client>()

    private fun frame(topic: String, event: String, payload: JsonElement, ref: JsonElement? = JsonNull) = buildJsonObject {
        put("topic", topic)
        put("event", event)
        put("payload", payload)
        put("ref", ref ?: JsonNull)
    }.toString()

    suspend fun serve(session: DefaultWebSocketServerSession) {
        val client = Client()
        clients += client
        val writer = session.launch { for (text in client.out) session.send(Frame.Text(text)) }
        try {
            for (incoming in session.incoming) {
                val msg = Json.parseToJsonElement((incoming as? Frame.Text)?.readText() ?: continue).jsonObject
                val topic = msg.text("topic").orEmpty()
                when (msg.text("event")) {
                    "phx_join" -> client.topics[topic] = msg["payload"]?.jsonObject?.get("config")?.jsonObject
                        ?.get("postgres_changes")?.jsonArray?.map { it.jsonObject }.orEmpty()
                    "phx_leave" -> client.topics.remove(topic)
                    "heartbeat" -> Unit
                    else -> continue
                }
                val subs = if (msg.text("event") == "phx_join") client.topics[topic].orEmpty() else emptyList()
                val reply = buildJsonObject {
                    put("status", "ok")
                    putJsonObject("response") { if (subs.isNotEmpty()) put("postgres_changes", JsonArray(subs)) }
                }
                client.out.trySend(frame(topic, "phx_reply", reply, msg["ref"]))
                if (subs.isNotEmpty()) client.out.trySend(frame(topic, "system", buildJsonObject {
                    put("channel", topic.removePrefix("realtime:"))
                    put("extension", "postgres_changes")
                    put("status", "ok")
                    put("message", "Subscribed to PostgreSQL")
                }))
            }
        } finally {
            clients -= client
            writer.cancel()
        }
    }

    /** Pushes a row change to every joined topic whose subscription covers the table and filter. */
    fun change(table: String, type: String, record: JsonObject, old: JsonObject?) {
        val payload = buildJsonObject {
            putJsonObject("data") {
                put("schema", "public")
                put("table", table)
                put("commit_timestamp", Instant.now().toString())
                put("type", type)
                put("record", record)
                put("old_record", old ?: JsonObject(emptyMap()))
                put("errors", JsonNull)
            }
        }
        for (client in clients) for ((topic, subs) in client.topics) {
            val hit = subs.any { sub ->
                val filter = sub.text("filter")
                sub.text("table") == table &&
                    (sub.text("event") ?: "*").let { it == "*" || it == type } &&
                    (filter == null || matches(record, filter.substringBefore('='), filter.substringAfter('=')))
            }
            if (hit) client.out.trySend(frame(topic, "postgres_changes", payload))
        }
    }

    /** A broadcast event to every client joined to `realtime:<topic>`. */
    fun broadcast(topic: String, event: String, payload: JsonElement) {
        val full = if (topic.startsWith("realtime:")) topic else "realtime:$topic"
        val body = buildJsonObject {
            put("type", "broadcast")
            put("event", event)
            put("payload", payload)
        }
        clients.filter { it.topics.containsKey(full) }.forEach { it.out.trySend(frame(full, "broadcast", body)) }
    }
}
