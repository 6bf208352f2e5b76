package com.lanvovia.player

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.PendingContentKind
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.dataStore
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import stubs.backend.text
import stubs.tv.LgIpControlTv

// The view model with its real collaborators against the backend stand-in. The main looper is
// paused: waitFor runs it (and the virtual clock its delays use) while IO work goes on for real.
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn()
    /**
     * Owned by the test: clearing it in stop() clears every model made through viewModel().
     */
    private val viewModels = ViewModelStore()
    private val http = OkHttpClient()
    private lateinit var url: String

    @Before
    fun start() = runBlocking {
        url = "http://127.0.0.1:${backend.start()}"
        // The 13:00–14:00 schedule would take over the default playlist at that hour.
        update("playlist_schedules", "id" to "sched-1", """{"is_active":false}""")
        // Settings start empty each test, so a device id, onboarding flag or config from elsewhere
        // is not read by the model.
        app.dataStore.edit { it.clear() }
        SettingsStore(app).setServerConfig(url, "test-key")
    }

    @After
    fun stop() {
        // Cleared before the backend stops, so the models' scopes end while the server they talk
        // to still answers.
        viewModels.clear()
        backend.stop()
        // AppVariant.current is a global that a test may switch to TOUCH; it goes back to TV for
        // the next test.
        AppVariant.current = AppVariant.TV
    }

    private fun viewModel(deviceId: String? = null): PlayerViewModel {
        if (deviceId != null) runBlocking { SettingsStore(app).ensureDeviceId { deviceId } }
        // The factory gets the Application; asking the same store again returns the same instance.
        return ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[PlayerViewModel::class.java]
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The timeout is wall-clock time, while each round moves the virtual clock 100 ms. With a 3
     * 000 ms timeout and at least 20 ms of real sleep per round, there are at most about 150
     * rounds, which is about 15 s of virtual time.
     */
    private fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives IO threads time to answer between looper steps.
            Thread.sleep(20)
        }
    }

    private fun rest(method: String, path: String, body: String) {
        val request = Request.Builder().url("$url$path")
            .method(method, body.toRequestBody("application/json".toMediaType())).build()
        // use() closes the response; a non-2xx reply fails the test with the method, path and
        // code.
        http.newCall(request).execute().use { check(it.isSuccessful) { "$method $path: ${it.code}" } }
    }

    /** A row changed in the store without a Realtime change, so only a command can bring it. */
    private fun update(table: String, key: Pair<String, String>, patch: String, quietly: Boolean = true) {
        val notify = backend.store.onChange
        // With quietly true the store's change hook becomes a no-op for this write; it is put back
        // right after, so later writes notify again.
        if (quietly) backend.store.onChange = { _, _, _, _ -> }
        backend.store.update(table, listOf(key.first to "eq.${key.second}"), Json.parseToJsonElement(patch).jsonObject)
        backend.store.onChange = notify
    }

    /** Broadcasts the command again until it took effect: the first may come before the join. */
    private fun command(event: String, payload: String = "{}", done: () -> Boolean) {
        // Sent to the command topic of the seeded screen-1, which the models here subscribe to.
        val body = """{"messages":[{"topic":"screen-cmd-screen-1","event":"$event","payload":$payload}]}"""
        repeat(10) {
            rest("POST", "/realtime/v1/api/broadcast", body)
            // runCatching turns a 3 s timeout of waitFor into a retry; after 10 failed rounds,
            // about 30 s of waiting, the test fails.
            if (runCatching { waitFor(event, 3_000, done) }.isSuccess) return
        }
        error("$event had no effect")
    }

    @Test
    fun bootRegistersTheScreenAndAnOwnerStartsItsPlaylist() {
        // No device id, so booting registers a new screen rather than finding screen-1.
        val vm = viewModel()
        waitFor("pairing") { vm.phase.value == AppPhase.PAIRING }
        val screen = vm.syncState.value.screen!!
        val row = backend.store.rows("screens").single { it.text("id") == screen.id }
        assertEquals(screen.pairingCode, row.text("pairing_code"))
        assertNull(row.text("owner_id"))
        rest("POST", "/rest/v1/screen_playlists", """{"id":"sp-2","screen_id":"${screen.id}","playlist_id":"playlist-1","position":0}""")
        rest("PATCH", "/rest/v1/screens?id=eq.${screen.id}", """{"owner_id":"owner-1"}""")
        waitFor("playback") { vm.phase.value == AppPhase.PLAYING && !vm.playbackState.value.isIdle }
        // The seeded items of playlist-1, in their order.
        assertEquals(listOf("item-1", "item-2", "item-3"), vm.playbackState.value.items.map { it.row.id })
    }

    @Test
    fun broadcastCommandsReachTheirActions() {
        // The TV stand-in takes the protocol's fixed port on a loopback address of this run's own.
        val ip = "127.0.${(1..254).random()}.${(1..254).random()}"
        update("screens", "id" to "screen-1", """{"tv_brand":"lg","tv_ip":"$ip","tv_lg_ip_keycode":"AB12CD34"}""")
        val tv = LgIpControlTv(ip, "AB12CD34", "02:00:00:00:00:02")
        try {
            val vm = viewModel("device-1")
            // The seeded brand name "Centro Demo" shows the dashboard loaded before the quiet
            // rename that only refresh_dashboard can bring.
            waitFor("playback") { !vm.playbackState.value.isIdle && vm.idleDashboard.value.brandName == "Centro Demo" }
            update("profiles", "user_id" to "owner-1", """{"display_name":"Centro Nuevo"}""")
            command("refresh_dashboard") { vm.idleDashboard.value.brandName == "Centro Nuevo" }
            command("tv_set_volume", """{"tv_volume":30}""") {
                tv.volume == 30 && backend.store.rows("screen_tv_states").any { it.text("volume") == "30" }
            }
            command("tv_off") { !tv.poweredOn }
            val stale = File(app.filesDir, "media/stale.bin").apply { parentFile!!.mkdirs(); writeText("x") }
            // The stale file under filesDir/media must be gone once clear_cache runs.
            command("clear_cache") { !stale.exists() }
        } finally {
            tv.close()
        }
    }

    @Test
    fun newAlertOnTouchWaitsBehindThePromptAndShowsOnceAccepted() {
        // Set before the model is created.
        AppVariant.current = AppVariant.TOUCH
        runBlocking { SettingsStore(app).setTouchOnboardingDone() }
        val vm = viewModel("device-1")
        waitFor("first sync") { vm.phase.value == AppPhase.PLAYING && vm.syncState.value.items.isNotEmpty() }
        // A loud change, so the new alert reaches the model through Realtime.
        rest("PATCH", "/rest/v1/screen_alerts?id=eq.alert-1", """{"is_active":true}""")
        waitFor("prompt") { vm.pendingContentPrompt.value?.kind == PendingContentKind.ALERT }
        // While the prompt waits, the alert is held back from display.
        assertTrue("alert-1" in vm.suppressedAlertIds.value)
        // Accepting acts at once: the prompt is cleared, the alert is no longer suppressed and the
        // idle dashboard is forced, all without advancing the looper.
        vm.acceptPendingContent()
        assertNull(vm.pendingContentPrompt.value)
        assertFalse("alert-1" in vm.suppressedAlertIds.value)
        assertTrue(vm.forceIdleDashboard.value)
        assertTrue(vm.syncState.value.alerts.single { it.id == "alert-1" }.let(PlayerViewModel::isLiveAlert))
    }

    @Test
    fun manualPlaylistPlaysAndStops() {
        val vm = viewModel("device-1")
        waitFor("default playlist") { !vm.playbackState.value.isIdle && vm.playbackState.value.items.size == 3 }
        // playlist-2 holds item-4 only, which tells its playback from the default three items.
        vm.playManualPlaylist("playlist-2")
        waitFor("manual playlist") {
            !vm.playbackState.value.isIdle && vm.playbackState.value.items.map { it.row.id } == listOf("item-4")
        }
        vm.stopManualPlaylist()
        // Stopping idles playback at once; the default playlist then comes back through sync.
        assertTrue(vm.playbackState.value.isIdle && vm.forceIdleDashboard.value)
        waitFor("default playlist again") {
            vm.syncState.value.manualPlaylistId == null && vm.syncState.value.activePlaylistIds == listOf("playlist-1")
        }
    }

    @Test
    fun savingTheServerItRunsOnKeepsThePlayerSyncing() {
        val vm = viewModel("device-1")
        waitFor("playback") { !vm.playbackState.value.isIdle }
        // The same address, and an empty key that keeps the saved one: the config does not change.
        vm.saveServerConfig(url, "")
        // Two virtual seconds for the config collector to react to the save.
        idle(2_000)
        rest("POST", "/rest/v1/screen_alerts", """{"id":"alert-2","screen_id":"screen-1","message":"Nuevo","starts_at":"2025-01-01T00:00:00Z","expires_at":"2099-01-01T00:00:00Z"}""")
        // The alert comes through a loud REST insert after the save, so its arrival shows sync
        // still runs on the same server.
        waitFor("new alert") { vm.syncState.value.alerts.any { it.id == "alert-2" } }
    }

    @Test
    fun anUnreachableServerShowsTheErrorUntilOneThatAnswersIsSaved() {
        // The port is taken and released at once, so nothing listens there and connections fail.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        runBlocking { SettingsStore(app).setServerConfig(dead, "test-key") }
        val vm = viewModel("device-9")
        waitFor("error") { vm.phase.value == AppPhase.ERROR }
        vm.saveServerConfig(url, "test-key")
        waitFor("pairing") { vm.phase.value == AppPhase.PAIRING }
        // The config collector and the reboot both boot on the new server: one registers the
        // screen, the other finds it.
        val settled = System.currentTimeMillis() + 3_000
        // Three real seconds of looper pumping, so both boots finish before counting.
        waitFor("both boots") { System.currentTimeMillis() > settled }
        assertEquals(AppPhase.PAIRING, vm.phase.value)
        // Only one row for device-9: the second boot finds the screen the first one registered.
        assertEquals(1, backend.store.rows("screens").count { it.text("device_id") == "device-9" })
    }

    @Test
    fun clearCacheLetsACreationOnlyPlaylistPlayAgain() {
        // A resync of a creation brings nothing new to the snapshot.
        update("playlist_items", "id" to "item-1", """{"asset_id":null,"creation_id":"creation-1"}""")
        // Moved out of playlist-1 into playlist-0.
        update("playlist_items", "id" to "item-3", """{"playlist_id":"playlist-0"}""")
        val vm = viewModel("device-1")
        waitFor("playback") { vm.playbackState.value.prepared != null }
        val paused = mutableListOf<Boolean>()
        // Records isIdle for every emission, so a brief idle state during the cache clear is not
        // missed.
        vm.viewModelScope.launch { vm.playbackState.collect { paused += it.isIdle } }
        // Done once any emission was idle, meaning clear_cache stopped playback.
        command("clear_cache") { true in paused }
        waitFor("playback again") { !vm.playbackState.value.isIdle && vm.playbackState.value.prepared != null }
    }
}
