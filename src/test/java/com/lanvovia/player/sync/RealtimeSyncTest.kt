/*
 * Connects RealtimeSync to the local backend's realtime endpoint and records every callback as a
 * short string in an unbounded channel, so the test can await callbacks in the order they arrive.
 * It first waits out the burst of events produced while connecting and discards any stragglers. It
 * then sends broadcast commands through the HTTP broadcast endpoint and row edits through the
 * backend store. Each action is expected to show up as the next callback: alerts, messages and
 * playlists through their own callbacks, and dashboard, wake and TV power changes as
 * broadcast-style events.
 */
package com.lanvovia.player.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class RealtimeSyncTest {
    private val backend = BackendStandIn()
    private val url = "http://127.0.0.1:${backend.start()}"
    /**
     * The socket work runs on IO. stop cancels it before the backend is stopped.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * UNLIMITED capacity means send inside a callback never suspends the realtime loop.
     */
    private val events = Channel<String>(Channel.UNLIMITED)

    @After
    fun stop() {
        scope.cancel()
        backend.stop()
    }

    /**
     * Posts one message on the screen-cmd-screen-1 topic. check throws unless the backend answers
     * 202.
     */
    private fun broadcast(event: String, payload: String) {
        val conn = URL("$url/realtime/v1/api/broadcast").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use {
            it.write("""{"messages":[{"topic":"screen-cmd-screen-1","event":"$event","payload":$payload}]}""".toByteArray())
        }
        check(conn.responseCode == 202)
    }

    private fun set(table: String, filter: Pair<String, String>, col: String, value: JsonPrimitive) {
        backend.store.update(table, listOf(filter), JsonObject(mapOf(col to value)))
    }

    /**
     * Waits at most five seconds, so a callback that never comes fails the test instead of hanging
     * it.
     */
    private suspend fun next(): String = withTimeout(5_000) { events.receive() }

    @Test
    fun commandsAndTableChangesReachTheirCallbacks() = runBlocking {
        val realtime = RealtimeSync(
            url, "test-key", "screen-1", ownerId = "owner-1",
            onChange = { events.send("change") },
            onAlertChange = { events.send("alerts") },
            onPlaylistChange = { events.send("playlists") },
            onMessageChange = { events.send("messages") },
            onBroadcast = { event, payload -> events.send("$event $payload") },
        )
        realtime.start(scope)
        // Each join's reply and subscription notice refresh its content once; profiles joins last.
        val connect = mutableListOf<String>()
        // Keeps the first word of each event until refresh_dashboard has been seen three times,
        // within ten seconds overall.
        withTimeout(10_000) { while (connect.count { it == "refresh_dashboard" } < 3) connect += events.receive().substringBefore(' ') }
        assertEquals(setOf("playlists", "change", "tv_power_schedule_refresh", "alerts", "messages", "refresh_dashboard"), connect.toSet())
        assertTrue(realtime.isConnected())
        delay(300)
        // After a short wait, leftover connection events are drained so each later next() sees
        // only what the test's own action caused.
        while (events.tryReceive().isSuccess) Unit

        broadcast("tv_set_volume", """{"tv_volume":12}""")
        // The broadcast payload arrives intact after the event name.
        assertTrue(next().matches(Regex("""tv_set_volume .*"tv_volume":12.*""")))
        broadcast("clear_cache", "{}")
        assertTrue(next().startsWith("clear_cache "))

        set("screen_alerts", "id" to "eq.alert-1", "is_active", JsonPrimitive(true))
        assertEquals("alerts", next())
        set("screen_messages", "id" to "eq.msg-1", "read_at", JsonPrimitive("2025-01-02T00:00:00Z"))
        assertEquals("messages", next())
        set("playlist_schedules", "id" to "eq.sched-1", "priority", JsonPrimitive(3))
        assertEquals("playlists", next())
        set("news_posts", "id" to "eq.news-2", "pinned", JsonPrimitive(true))
        // A news_posts change comes through onBroadcast as refresh_dashboard, not through
        // onChange.
        assertTrue(next().startsWith("refresh_dashboard "))
        // A screen row change maps by its columns: a pending wake wins over the rest.
        set("screens", "id" to "eq.screen-1", "pending_wake_tv", JsonPrimitive(true))
        assertTrue(next().startsWith("wake_tv "))
        set("screen_tv_power_schedules", "id" to "eq.tvs-1", "is_active", JsonPrimitive(false))
        // A TV power schedule change likewise arrives as a tv_power_schedule_refresh broadcast
        // event.
        assertTrue(next().startsWith("tv_power_schedule_refresh "))
    }
}
