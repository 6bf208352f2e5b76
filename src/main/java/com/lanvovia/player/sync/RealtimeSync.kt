/*
 * Keeps one websocket session to the realtime endpoint and turns its text frames into callback
 * calls. start runs listenLoop inside a retry loop; listenLoop builds the socket URL, sends one
 * phx_join per topic, sets connected and then reads frames until the session fails or the job is
 * cancelled. Frames are classified by substring and regex tests on the raw text rather than by
 * parsing JSON, and each match calls onBroadcast with an event name or one of the change
 * callbacks. connected is written by the loop and read by callers through isConnected.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.KtorWebSocketClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Requires the name to be the whole string value of an "event" key, with optional whitespace
 * around the colon; "tv_pair" therefore does not match a frame that only mentions tv_pair
 * elsewhere, or an event such as tv_pair_x.
 */
private fun broadcastEventIs(text: String, event: String): Boolean {
    // The name goes into the regex unescaped, which holds for the names passed here since they use
    // only letters and underscores.
    val pattern = "\\\"event\\\"\\s*:\\s*\\\"$event\\\"".toRegex()
    return pattern.containsMatchIn(text)
}

/**
 * True only when the key is followed by a literal true, so a false value yields false even though
 * the key name appears.
 */
private fun jsonFieldIsTrue(text: String, field: String): Boolean {
    val pattern = "\"$field\"\\s*:\\s*true".toRegex()
    return pattern.containsMatchIn(text)
}

/** Supabase Realtime (Phoenix Channels over raw WebSocket Text frames).
 *  Subscribes to postgres changes on screens (own row), screen_playlists, playlist_schedules,
 *  screen_tv_power_schedules, screen_alerts, screen_messages and, when an owner is set,
 *  news_posts, center_photos and profiles; plus the broadcast channel screen-cmd-{id}.
 *
 *  Reconnects 5s after any disconnect. */
class RealtimeSync(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val screenId: String,
    private val ownerId: String? = null,
    private val onChange: suspend () -> Unit,
    private val onAlertChange: suspend () -> Unit = onChange,
    private val onPlaylistChange: suspend () -> Unit = onChange,
    private val onMessageChange: suspend () -> Unit = {},
    private val onBroadcast: suspend (event: String, payload: String) -> Unit = { _, _ -> },
) {
    private val client: HttpClient
        get() = KtorWebSocketClient.http
    private var job: Job? = null

    // Volatile because the coroutine running listenLoop writes it while isConnected reads it from
    // other threads.
    @Volatile private var connected = false

    // True only after the joins of the current session have been sent; false while reconnecting
    // and after stop.
    fun isConnected() = connected

    // Cancelling the earlier job first leaves at most one connection loop, even when start is
    // called twice.
    fun start(scope: CoroutineScope) {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // Reset before each attempt so isConnected stays false until the new session's
                // joins have gone out.
                connected = false
                try {
                    listenLoop()
                } catch (e: Throwable) {
                    DiagnosticLog.w("realtime", "connection error", e)
                }
                // listenLoop leaves only by throwing, so this runs after every session; a
                // cancellation is caught above as well, and the delay below then throws again
                // because the job is cancelled, which ends the loop.
                connected = false
                // Fixed 5 s pause before each reconnect, with no backoff.
                delay(5_000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        connected = false
    }

    private suspend fun listenLoop() {
        // A base such as an https URL with a trailing slash becomes the same host under wss with
        // the slash dropped; http maps to ws.
        val base = supabaseUrl.trimEnd('/')
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        // The anon key goes both in the apikey query parameter and, as access_token, in every join
        // payload.
        val url = "$base/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"

        val session = client.webSocketSession(url)
        // Phoenix ref counter, incremented by both join helpers: the first join sends "1", the
        // next "2", and it restarts at 1 with every new session.
        var ref = 0

        // Sends one phx_join on topic realtime:<topic> that asks for all change events (event *)
        // on one public table, narrowed by a filter such as screen_id=eq.<id>.
        suspend fun join(
            topic: String,
            table: String,
            filter: String,
        ) {
            ref++
            val frame = buildJsonObject {
                put("topic", "realtime:$topic")
                put("event", "phx_join")
                put("payload", buildJsonObject {
                    putJsonObject("config") {
                        putJsonObject("broadcast") { put("self", false) }
                        putJsonObject("presence") { put("key", "") }
                        putJsonArray("postgres_changes") {
                            addJsonObject {
                                put("event", "*")
                                put("schema", "public")
                                put("table", table)
                                put("filter", filter)
                            }
                        }
                    }
                    put("access_token", anonKey)
                })
                put("ref", ref.toString())
            }
            // Each join goes out as one text frame of serialized JSON, in the order of the calls
            // below.
            session.send(Frame.Text(frame.toString()))
        }

        suspend fun joinBroadcast(topic: String) {
            ref++
            val frame = buildJsonObject {
                put("topic", "realtime:$topic")
                put("event", "phx_join")
                put("payload", buildJsonObject {
                    putJsonObject("config") {
                        putJsonObject("broadcast") { put("self", false) }
                        putJsonObject("presence") { put("key", "") }
                    }
                    put("access_token", anonKey)
                })
                put("ref", ref.toString())
            }
            session.send(Frame.Text(frame.toString()))
        }

        // Subscribe to all relevant channels
        join("screen-$screenId", "screens", "id=eq.$screenId")
        // Each table gets its own topic, but the read loop ignores the topic and routes by the
        // table name inside the payload.
        join("assign-$screenId", "screen_playlists", "screen_id=eq.$screenId")
        join("sched-$screenId", "playlist_schedules", "screen_id=eq.$screenId")
        join("tvsched-$screenId", "screen_tv_power_schedules", "screen_id=eq.$screenId")
        join("alerts-$screenId", "screen_alerts", "screen_id=eq.$screenId")
        join("admin-msgs-$screenId", "screen_messages", "screen_id=eq.$screenId")
        joinBroadcast("screen-cmd-$screenId")
        // A null, empty or blank ownerId skips the three owner joins and is logged as a dash.
        val ownerKey = ownerId?.trim().orEmpty()
        if (ownerKey.isNotEmpty()) {
            join("dash-news-$ownerKey", "news_posts", "owner_id=eq.$ownerKey")
            join("dash-photos-$ownerKey", "center_photos", "owner_id=eq.$ownerKey")
            join("dash-profile-$ownerKey", "profiles", "user_id=eq.$ownerKey")
        }
        DiagnosticLog.i(
            "realtime",
            "Subscribed screen=$screenId owner=${ownerKey.ifEmpty { "-" }}",
        )
        // Set once the join frames are sent; the server's replies are not awaited first.
        connected = true

        // Listen loop
        try {
            while (true) {
                // Suspends until the next frame; a closed channel throws here, which is how a
                // dropped connection reaches the catch below and then start.
                val frame = session.incoming.receive()
                if (frame !is Frame.Text) continue
                val text = frame.readText()
                // Exact text without spaces, so this matches only compact JSON with no whitespace
                // around the colon.
                if (text.contains("\"event\":\"broadcast\"")) {
                    // The first matching branch wins. Several branches use plain contains, so a
                    // broadcast is sent as clear_cache whenever that word appears anywhere in its
                    // text, ahead of any event checked below it; a broadcast that matches no
                    // branch is dropped.
                    when {
                        text.contains("clear_cache") -> {
                            DiagnosticLog.i("realtime", "broadcast clear_cache")
                            onBroadcast("clear_cache", text)
                        }
                        text.contains("bring_to_front") -> {
                            DiagnosticLog.i("realtime", "broadcast bring_to_front")
                            onBroadcast("bring_to_front", text)
                        }
                        text.contains("refresh_dashboard") -> {
                            DiagnosticLog.i("realtime", "broadcast refresh_dashboard")
                            onBroadcast("refresh_dashboard", text)
                        }
                        text.contains("refresh_alerts") -> {
                            DiagnosticLog.i("realtime", "broadcast refresh_alerts")
                            onBroadcast("refresh_alerts", text)
                        }
                        text.contains("refresh_playlists") -> {
                            DiagnosticLog.i("realtime", "broadcast refresh_playlists")
                            onBroadcast("refresh_playlists", text)
                        }
                        text.contains("update_app") -> {
                            DiagnosticLog.i("realtime", "broadcast update_app")
                            onBroadcast("update_app", text)
                        }
                        broadcastEventIs(text, "wake_tv") -> {
                            DiagnosticLog.i("realtime", "broadcast wake_tv")
                            onBroadcast("wake_tv", text)
                        }
                        broadcastEventIs(text, "tv_off") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_off")
                            onBroadcast("tv_off", text)
                        }
                        // Plain contains placed before tv_power_schedule_refresh, so a frame that
                        // mentions tv_power_config anywhere goes out as tv_power_config.
                        text.contains("tv_power_config") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_power_config")
                            onBroadcast("tv_power_config", text)
                        }
                        broadcastEventIs(text, "tv_pair") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_pair")
                            onBroadcast("tv_pair", text)
                        }
                        broadcastEventIs(text, "tv_discover_mac") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_discover_mac")
                            onBroadcast("tv_discover_mac", text)
                        }
                        broadcastEventIs(text, "tv_query_state") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_query_state")
                            onBroadcast("tv_query_state", text)
                        }
                        broadcastEventIs(text, "tv_set_input") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_set_input")
                            onBroadcast("tv_set_input", text)
                        }
                        broadcastEventIs(text, "tv_set_volume") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_set_volume")
                            onBroadcast("tv_set_volume", text)
                        }
                        broadcastEventIs(text, "tv_power_schedule_refresh") -> {
                            DiagnosticLog.i("realtime", "broadcast tv_power_schedule_refresh")
                            onBroadcast("tv_power_schedule_refresh", text)
                        }
                    }
                } else if (text.contains("postgres_changes") ||
                    text.contains("\"INSERT\"") ||
                    text.contains("\"UPDATE\"") ||
                    text.contains("\"DELETE\"")
                ) {
                    when {
                        // Changes to the owner's dashboard tables become the same
                        // refresh_dashboard event a broadcast would send; these are checked first.
                        text.contains("\"table\":\"news_posts\"") ||
                            text.contains("\"table\":\"center_photos\"") ||
                            text.contains("\"table\":\"profiles\"") -> {
                            DiagnosticLog.i("realtime", "dashboard content postgres change")
                            onBroadcast("refresh_dashboard", text)
                        }
                        text.contains("\"table\":\"screen_alerts\"") -> onAlertChange()
                        text.contains("\"table\":\"screen_messages\"") -> onMessageChange()
                        text.contains("\"table\":\"screen_playlists\"") -> onPlaylistChange()
                        text.contains("\"table\":\"playlist_schedules\"") -> onPlaylistChange()
                        text.contains("\"table\":\"screen_tv_power_schedules\"") -> {
                            onBroadcast("tv_power_schedule_refresh", text)
                        }
                        // The closing quote keeps this from matching screen_alerts or
                        // screen_messages.
                        text.contains("\"table\":\"screens\"") -> {
                            // Only frames naming one of these columns are acted on; as substring
                            // tests, a column name anywhere in the frame text counts.
                            val meaningful = text.contains("owner_id") ||
                                text.contains("pairing_code") ||
                                text.contains("\"name\"") ||
                                text.contains("\"status\"") ||
                                text.contains("tv_mac_address") ||
                                text.contains("tv_brand") ||
                                text.contains("tv_ip") ||
                                text.contains("tv_lg_ip_keycode") ||
                                text.contains("tv_power_schedule_enabled") ||
                                text.contains("display_orientation") ||
                                text.contains("pending_wake_tv")
                            if (meaningful) {
                                when {
                                    // Checked first, so a pending wake request wins over the other
                                    // columns; a false value falls through to the later branches.
                                    jsonFieldIsTrue(text, "pending_wake_tv") -> {
                                        onBroadcast("wake_tv", text)
                                    }
                                    text.contains("display_orientation") -> {
                                        onBroadcast("refresh_dashboard", text)
                                    }
                                    text.contains("tv_power_schedule_enabled") -> {
                                        onBroadcast("tv_power_schedule_refresh", text)
                                    }
                                    // Any TV connection column maps to tv_power_config; a
                                    // meaningful change that matched no earlier branch, such as
                                    // owner_id or name, goes to onPlaylistChange.
                                    text.contains("tv_mac_address") ||
                                        text.contains("tv_brand") ||
                                        text.contains("tv_ip") ||
                                        text.contains("tv_lg_ip_keycode") -> {
                                        onBroadcast("tv_power_config", text)
                                    }
                                    else -> onPlaylistChange()
                                }
                            }
                        }
                        else -> onChange()
                    }
                }
            }
        } catch (e: Throwable) {
            // Ensure connection is cleaned up; a failing close must not hide the original error
            runCatching { session.close() }
            // Rethrowing hands the error to start, which logs it and schedules the reconnect.
            throw e
        }
    }
}
