package stubs.backend

// Stand-in for the player's servers, all on one loopback origin:
// - the Supabase backend: PostgREST under /rest/v1 (tables in Store, RPCs screen_heartbeat and
//   playlist_items_fingerprint) and Realtime under /realtime/v1 (WebSocket and REST broadcast);
// - the apiBase server: every file under the media folder by its path, i.e. storage objects at
//   /storage/<path>, the APKs and player-version.json;
// - Open-Meteo: geocoding /v1/search and forecast /v1/forecast, answered from the seed tables
//   `geocoding` and `forecasts`.
// Seeded from stubs/backend/seed.json (table name to array of rows) and stubs/backend/media/.
//
// The heartbeat is an RPC writing `screen_heartbeats`, not the `screens` row, so it does not come
// back to the screen over Realtime as a screen change every 90 s.

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStandIn(
    seed: File = File("stubs/backend/seed.json"),
    private val media: File = File("stubs/backend/media"),
) {
    val store = Store(Json.parseToJsonElement(seed.readText()).jsonObject)
    private val realtime = Realtime().also { rt -> store.onChange = rt::change }
    private var server: EmbeddedServer<*, *>? = null

    /** Who receives the FCM messages posted to /fcm/send: the device's host (the launcher). */
    var onPush: ((Map<String, String>) -> Unit)? = null

    /** Starts on 127.0.0.1 (port 0 picks a free one) and answers the port bound. */
    fun start(port: Int = 0): Int {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/realtime/v1/websocket") { realtime.serve(this) }
                post("/realtime/v1/api/broadcast") {
                    val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                    body.getValue("messages").jsonArray.map { it.jsonObject }.forEach {
                        realtime.broadcast(it.text("topic")!!, it.text("event")!!, it["payload"] ?: JsonObject(emptyMap()))
                    }
                    call.respondText("", status = HttpStatusCode.Accepted)
                }
                post("/rest/v1/rpc/{fn}") {
                    val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                    when (call.parameters["fn"]) {
                        "screen_heartbeat" -> json(call, heartbeat(body))
                        "playlist_items_fingerprint" -> json(call, fingerprint(body))
                        else -> call.respondText("""{"message":"no such function"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                    }
                }
                get("/rest/v1/{table}") {
                    val q = call.request.queryParameters
                    rest(call) {
                        JsonArray(store.select(call.parameters["table"]!!, filters(q), q["select"], q["order"], q["limit"]?.toInt()))
                    }
                }
                post("/rest/v1/{table}") {
                    val body = Json.parseToJsonElement(call.receiveText())
                    val rows = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
                    val prefer = call.request.header("Prefer").orEmpty()
                    val resolution = Regex("resolution=([a-z-]+)").find(prefer)?.groupValues?.get(1)
                    val onConflict = call.request.queryParameters["on_conflict"]?.split(',') ?: listOf("id")
                    rest(call, HttpStatusCode.Created) { JsonArray(store.insert(call.parameters["table"]!!, rows, onConflict, resolution)) }
                }
                patch("/rest/v1/{table}") {
                    val patch = Json.parseToJsonElement(call.receiveText()).jsonObject
                    rest(call) { JsonArray(store.update(call.parameters["table"]!!, filters(call.request.queryParameters), patch)) }
                }
                // FCM stand-in: {"data":{"type":"pdi_show",…}} goes to the device as a data message.
                post("/fcm/send") {
                    val data = Json.parseToJsonElement(call.receiveText()).jsonObject.getValue("data").jsonObject
                    val deliver = onPush
                    if (deliver == null) call.respondText("no device", status = HttpStatusCode.ServiceUnavailable)
                    else {
                        deliver(data.mapValues { it.value.jsonPrimitive.content })
                        call.respondText("", status = HttpStatusCode.Accepted)
                    }
                }
                get("/v1/search") { json(call, geocode(call.request.queryParameters)) }
                get("/v1/forecast") { json(call, forecast(call.request.queryParameters)) }
                get("/{path...}") {
                    val file = File(media, call.parameters.getAll("path").orEmpty().joinToString("/"))
                    if (file.isFile && file.canonicalPath.startsWith(media.canonicalPath)) {
                        if (file.extension == "apk") println("[backend] download ${file.name} (${file.length()} bytes)")
                        call.respondFile(file)
                    } else call.respondText("not found", status = HttpStatusCode.NotFound)
                }
            }
        }
        s.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1_000)
    }

    private fun filters(q: Parameters) = q.entries()
        .filter { it.key !in setOf("select", "order", "limit", "on_conflict") }
        .flatMap { (col, values) -> values.map { col to it } }

    private suspend fun json(call: ApplicationCall, body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        call.respondText(body.toString(), ContentType.Application.Json, status)

    /** Runs a table request; rows come back only with `Prefer: return=representation` on writes. */
    private suspend fun rest(call: ApplicationCall, status: HttpStatusCode = HttpStatusCode.OK, work: () -> JsonArray) {
        try {
            val rows = work()
            val represent = call.request.httpMethod.value == "GET" ||
                call.request.header("Prefer").orEmpty().contains("return=representation")
            // Writes without return=representation answer 204 with no body, and that includes
            // inserts, where PostgREST answers 201 Created.
            if (represent) json(call, rows, status) else call.respondText("", status = HttpStatusCode.NoContent)
        } catch (e: Conflict) {
            json(call, buildJsonObject { put("code", "23505"); put("message", e.message) }, HttpStatusCode.Conflict)
        } catch (e: IllegalArgumentException) {
            json(call, buildJsonObject { put("message", e.message) }, HttpStatusCode.BadRequest)
        }
    }

    /** Records the screen as online in `screen_heartbeats`; answers its dashboard refresh nonce. */
    private fun heartbeat(body: JsonObject): JsonElement {
        val seen = mapOf("last_seen_at" to JsonPrimitive(Instant.now().toString()), "status" to JsonPrimitive("online"))
        store.insert("screen_heartbeats", listOf(JsonObject(body + seen)), listOf("device_id"), "merge-duplicates")
        val screen = store.rows("screens").firstOrNull { it.text("device_id") == body.text("device_id") }
        return screen?.let { it["dashboard_refresh_nonce"] ?: JsonPrimitive(0) } ?: JsonNull
    }

    /** A hash of the playlists' items with their assets and creations. */
    private fun fingerprint(body: JsonObject): JsonElement {
        val ids = body.getValue("playlist_ids").jsonArray.map { it.jsonPrimitive.content }
        val items = store.rows("playlist_items").filter { it.text("playlist_id") in ids }
        val assets = store.rows("media_assets").filter { a -> items.any { it.text("asset_id") == a.text("id") } }
        val creations = store.rows("creations").filter { c -> items.any { it.text("creation_id") == c.text("id") } }
        val digest = MessageDigest.getInstance("SHA-256").digest(JsonArray(items + assets + creations).toString().toByteArray())
        return JsonPrimitive(digest.joinToString("") { "%02x".format(it) })
    }

    private fun geocode(q: Parameters): JsonElement {
        // Only names equal to the query, ignoring case, match; Open-Meteo's geocoding also finds
        // partial and fuzzy matches for queries of three or more characters.
        val hits = store.rows("geocoding").filter { it.text("name").equals(q["name"]?.trim(), ignoreCase = true) }
        val count = q["count"]?.toInt() ?: 10
        return if (hits.isEmpty()) JsonObject(emptyMap()) else JsonObject(mapOf("results" to JsonArray(hits.take(count))))
    }

    /** The seeded forecast nearest the coordinates, with only the fields and days asked for. */
    private fun forecast(q: Parameters): JsonElement {
        val lat = q["latitude"]!!.toDouble()
        val lon = q["longitude"]!!.toDouble()
        // Picks the seeded row nearest by summed coordinate distance and answers with that row's
        // own coordinates. Open-Meteo also adds elevation, timezone and units fields, which this
        // stub never returns.
        val row = store.rows("forecasts").minBy { abs(it.getValue("latitude").jsonPrimitive.double - lat) + abs(it.getValue("longitude").jsonPrimitive.double - lon) }
        fun pick(block: String, fields: List<String>, days: Int?): JsonObject {
            val src = row[block]?.jsonObject ?: JsonObject(emptyMap())
            return JsonObject((if (block == "daily") listOf("time") + fields else fields).associateWith { f ->
                val v = src[f] ?: JsonNull
                if (days != null && v is JsonArray) JsonArray(v.take(days)) else v
            })
        }
        val out = linkedMapOf("latitude" to row.getValue("latitude"), "longitude" to row.getValue("longitude"))
        // The current block holds only the listed fields, without the time and interval that
        // Open-Meteo puts in it.
        q["current"]?.let { out["current"] = pick("current", it.split(','), null) }
        q["daily"]?.let { out["daily"] = pick("daily", it.split(','), q["forecast_days"]?.toInt() ?: 7) }
        return JsonObject(out)
    }
}

/** `--port N` (default 54321, the default backend address of the build). */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 54321
    val standIn = BackendStandIn()
    println("Backend stand-in on http://127.0.0.1:${standIn.start(port)}")
    Thread.currentThread().join()
}
