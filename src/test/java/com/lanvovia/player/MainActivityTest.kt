package com.lanvovia.player

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TouchWakeMode
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.data.dataStore
import com.lanvovia.player.util.TvPowerController
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPowerManager
import stubs.backend.BackendStandIn
import stubs.backend.text
import stubs.tv.SamsungTv

// MainActivity as the program starts it, with the view model it obtains itself, against the
// backend stand-in; the main looper (and the clock its delays use) is driven by hand.
// Native graphics also gives the class a sandbox of its own, free of the statics other tests leave
// (Compose's main dispatcher, FileProvider's roots).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn()
    private lateinit var url: String
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    private val vm get() = ViewModelProvider(activity)[PlayerViewModel::class.java]

    @Before
    fun start() = runBlocking {
        // Compose's main dispatcher outlives the test. A dispatch or frame it asked for after the
        // last test's end went with that test's looper, and it would wait for it forever: a frame
        // run by hand does what it holds and lets it ask again.
        val compose = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(compose) as Choreographer.FrameCallback)
            .doFrame(System.nanoTime())
        // A process has one Application, Robolectric makes one per test: the factory behind
        // `by viewModels()` would keep the first test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        url = "http://127.0.0.1:${backend.start()}"
        // The 13:00–14:00 schedule would take over the default playlist at that hour.
        update("playlist_schedules", "sched-1", """{"is_active":false}""")
        app.dataStore.edit { it.clear() }
        SettingsStore(app).setServerConfig(url, "test-key")
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        // Compose's main dispatcher outlives the test: a frame left queued would stall the next one.
        idle(1_000)
        backend.stop()
        AppVariant.current = AppVariant.TV
    }

    private fun launch(variant: String, deviceId: String? = "device-1", intent: Intent = Intent(app, MainActivity::class.java)) {
        AppVariant.current = variant
        runBlocking { if (deviceId != null) SettingsStore(app).ensureDeviceId { deviceId } }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (${vm.phase.value})" }
            idle(100)
            Thread.sleep(20)
        }
    }

    /** A row changed in the store without a Realtime change, so only the app's own polling sees it. */
    private fun update(table: String, id: String, patch: String, key: String = "id") {
        val notify = backend.store.onChange
        backend.store.onChange = { _, _, _, _ -> }
        backend.store.update(table, listOf(key to "eq.$id"), Json.parseToJsonElement(patch).jsonObject)
        backend.store.onChange = notify
    }

    /** Every window's Compose nodes: the activity's, then its dialogs'. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun View.root(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).root() } }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Laid out first: nothing draws here, and drawing is what lays out a changed composition.
        return WindowManagerGlobal.getInstance().windowViews.mapNotNull { it.root() }
            .onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }
    }

    private fun texts() = nodes().flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    private fun click(text: String) {
        nodes().last { n -> SemanticsActions.OnClick in n.config && n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } }
            .config[SemanticsActions.OnClick].action!!()
        idle(100)
    }

    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun waitForStart(what: String, match: (Intent) -> Boolean) {
        val seen = mutableListOf<Intent>()
        waitFor(what) { seen += started(); seen.any(match) }
    }

    @Test
    fun pdiShowIntentPlaysThePushedPlaylistThenGoesBackToTheDashboardAndTheBackground() {
        val show = Intent(app, MainActivity::class.java)
            .putExtra("type", "pdi_show").putExtra("playlistId", "playlist-2").putExtra("durationSec", "60")
        launch(AppVariant.PDI, intent = show)
        waitFor("pushed playlist") {
            vm.syncState.value.manualPlaylistId == "playlist-2" && !vm.playbackState.value.isIdle &&
                vm.playbackState.value.items.map { it.row.id } == listOf("item-4")
        }
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // The default playlist coming back afterwards counts as new content, so the dashboard can be brief.
        val dashboard = mutableListOf<Boolean>()
        activity.lifecycleScope.launch { vm.forceIdleDashboard.collect { dashboard += it } }
        idle(60_000)
        assertTrue(shadowOf(activity).isTaskMovedToBack && !activity.isFinishing)
        waitFor("default playlist") { vm.syncState.value.activePlaylistIds == listOf("playlist-1") }
        assertEquals(listOf(false, true), dashboard.take(2))
    }

    @Test
    fun sevenOkPressesOnTvOpenTheHiddenConfigSixDoNot() {
        launch(AppVariant.TV)
        waitFor("playing") { vm.phase.value == AppPhase.PLAYING }
        fun ok(times: Int) = repeat(times) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
            idle(100)
        }
        ok(6)
        assertFalse(vm.hiddenConfigOpen.value || "Configuración" in texts())
        ok(1)
        assertTrue(vm.hiddenConfigOpen.value && "Configuración" in texts())
    }

    @Test
    fun backSendsTouchToTheBackgroundAndBringsTvToTheFront() {
        fun back() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        runBlocking { SettingsStore(app).setTouchOnboardingDone() }
        launch(AppVariant.TOUCH)
        back()
        assertTrue(shadowOf(activity).isTaskMovedToBack && !activity.isFinishing)

        controller!!.pause().stop().destroy()
        launch(AppVariant.TV)
        started()
        back()
        assertFalse(shadowOf(activity).isTaskMovedToBack || activity.isFinishing)
        val front = started().single()
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun tvFollowsThePortraitScreenAndAsksOnceForAutoUpdate() {
        val prompt = "¿Activar las actualizaciones automáticas?"
        update("screens", "screen-1", """{"display_orientation":"portrait"}""")
        runBlocking { SettingsStore(app).setAutoUpdateEnabled(false) }
        launch(AppVariant.TV)
        waitFor("portrait") { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        waitFor("prompt") { prompt in texts() }
        click("Ahora no")
        waitFor("declined") { prompt !in texts() }
        idle(1_000)
        assertFalse(prompt in texts() || vm.autoUpdateEnabled.value)
        // A first run again: the prompt is back until answered; accepting asks for install permission.
        runBlocking { app.dataStore.edit { it.remove(booleanPreferencesKey("auto_update_prompted")) } }
        waitFor("prompt again") { prompt in texts() }
        started()
        click("Activar")
        waitFor("accepted") { vm.autoUpdateEnabled.value && prompt !in texts() }
        waitForStart("install permission asked") { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
    }

    @Test
    fun touchOnboardingComesBeforeRegistrationWhichThenShowsThePairingCode() {
        launch(AppVariant.TOUCH, deviceId = null)
        waitFor("onboarding") { vm.phase.value == AppPhase.ONBOARDING && "Continuar" in texts() }
        // From API 34 the full-screen permission has a step of its own.
        assertTrue("5. Pantalla completa" in texts())
        idle(10_000)
        assertEquals(AppPhase.ONBOARDING, vm.phase.value)
        assertEquals(1, backend.store.rows("screens").size)
        click("Continuar")
        waitFor("pairing") { vm.phase.value == AppPhase.PAIRING }
        val code = backend.store.rows("screens").single { it.text("id") != "screen-1" }.text("pairing_code")
        waitFor("pairing code") { code in texts() }
    }

    @Test
    fun aLiveAlertShowsOverAPlaylistThatHasNoItemsYet() {
        // The assigned playlist has no items, so the screen waits on "Preparando contenido…".
        update("playlist_items", "playlist-1", """{"playlist_id":"playlist-9"}""", key = "playlist_id")
        update("screen_alerts", "alert-1", """{"is_active":true}""")
        // Its spinner never stops: frames come only as the test moves the clock, as on a device.
        ShadowChoreographer.setPaused(true)
        launch(AppVariant.TV)
        waitFor("alert over the loading screen") {
            texts().let { "Simulacro de evacuación a las 12:00" in it && "Preparando contenido…" in it }
        }
    }

    @Test
    fun touchSignageModeKeepsThePanelAwakeWhilePlayingUntilTurnedOff() {
        runBlocking { SettingsStore(app).setTouchOnboardingDone() }
        launch(AppVariant.TOUCH)
        waitFor("playback") { !vm.playbackState.value.isIdle }
        // The guard takes the hold on its 15 s tick; a content reload in between lets it go until
        // the next tick, so wait for the hold rather than for one fixed tick.
        waitFor("wake hold") { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        val hold = ShadowPowerManager.getLatestWakeLock()
        fun pokes() = shadowOf(app).broadcastIntents.count { it.action == "com.cvte.intent.action.WAKE_UP" }
        idle(40_000)
        assertTrue(pokes() > 0)

        vm.setTouchSignageMode(false)
        waitFor("signage off") { !vm.touchSignageMode.value }
        idle(15_000)
        shadowOf(app).clearBroadcastIntents()
        idle(45_000)
        assertFalse(hold.isHeld)
        assertEquals(0, pokes())
    }

    @Test
    fun pendingFlagsAreActedOnAndALargerHeartbeatNonceReloadsTheDashboard() {
        // A pending update at the start: the APK goes to the installer, then the flag is cleared.
        update("screens", "screen-1", """{"pending_app_update":true}""")
        runBlocking { SettingsStore(app).setAutoUpdateEnabled(false) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A Samsung set in standby on this run's own loopback address, paired beforehand.
        val ip = "127.0.${(1..254).random()}.${(1..254).random()}"
        update("screens", "screen-1", """{"tv_brand":"samsung","tv_ip":"$ip","tv_mac_address":"02:00:00:00:00:03"}""")
        val tv = SamsungTv(ip, "02:00:00:00:00:03", promptMs = 100).apply { startAndWait() }
        try {
            runBlocking {
                SettingsStore(app).setTvPowerConfig("02:00:00:00:00:03", TvBrand.SAMSUNG, ip, "")
                TvPowerController(app, SettingsStore(app)).pairSamsung(ip)
            }
            launch(AppVariant.TV)
            val screen = { backend.store.rows("screens").single { it.text("id") == "screen-1" } }
            waitFor("update installed") { screen().text("pending_app_update") == "false" }
            waitForStart("installer") { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }
            // Realtime's join frames each reload the dashboard; a command queued behind them shows they are through.
            val command = """{"messages":[{"topic":"screen-cmd-screen-1","event":"tv_query_state","payload":{}}]}"""
            OkHttpClient().newCall(Request.Builder().url("$url/realtime/v1/api/broadcast").post(command.toRequestBody()).build()).execute().close()
            waitFor("realtime settled") { backend.store.rows("screen_tv_states").isNotEmpty() && backend.store.rows("screen_heartbeats").isNotEmpty() }
            idle(1_000)
            update("profiles", "owner-1", """{"display_name":"Centro Nuevo"}""", key = "user_id")
            update("screens", "screen-1", """{"dashboard_refresh_nonce":1}""")
            idle(90_000)
            waitFor("dashboard reloaded") { vm.idleDashboard.value.brandName == "Centro Nuevo" }
            update("screens", "screen-1", """{"pending_wake_tv":true}""")
            idle(90_000)
            waitFor("tv woken") { tv.poweredOn && screen().text("pending_wake_tv") == "false" }
        } finally {
            tv.stop()
        }
    }

    @Test
    fun touchWakeDialogKeepsTheChosenMode() {
        // No playlist, so the dashboard with its wake settings button shows.
        update("screen_playlists", "sp-1", """{"screen_id":"screen-0"}""")
        runBlocking { SettingsStore(app).setTouchOnboardingDone() }
        launch(AppVariant.TOUCH)
        waitFor("dashboard") { "Axustes despertar" in texts() }
        click("Axustes despertar")
        waitFor("wake dialog") { "Encendido por aviso" in texts() }
        // The modes' radio buttons, in the dialog's order: automatic, aggressive, notification only.
        nodes().filter { it.config.getOrElseNullable(SemanticsProperties.Role) { null } == Role.RadioButton }[2]
            .config[SemanticsActions.OnClick].action!!()
        waitFor("mode kept") { vm.touchWakeMode.value == TouchWakeMode.NOTIFICATION_ONLY }
        assertEquals(TouchWakeMode.NOTIFICATION_ONLY, runBlocking { SettingsStore(app).touchWakeMode.first() })
        click("Cerrar")
        waitFor("dialog closed") { "Encendido por aviso" !in texts() }
    }

    @Test
    fun aReplyTypedOnAPlaylistBecomesAMessageRow() {
        runBlocking { SettingsStore(app).setTouchOnboardingDone() }
        launch(AppVariant.TOUCH)
        waitFor("playback") { !vm.playbackState.value.isIdle && "Responder" in texts() }
        click("Responder")
        waitFor("reply box") { nodes().any { SemanticsActions.SetText in it.config } }
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("Visto"))
        idle(100)
        click("Enviar")
        waitFor("reply row") {
            backend.store.rows("screen_messages").any { it.text("body") == "Visto" && it.text("playlist_id") == "playlist-1" && it.text("sender") == "screen" }
        }
    }

    @Test
    fun aVideoItemIsShownAndTheEngineGoesOnWhenItEnds() {
        // A video first in the list; with no decoder here (and no file) its player fails, which ends it.
        backend.store.insert("media_assets", listOf(Json.parseToJsonElement("""{"id":"asset-video","owner_id":"owner-1","name":"Vídeo","kind":"video","storage_path":"owner-1/clip.mp4"}""").jsonObject), listOf("id"), null)
        update("playlist_items", "item-1", """{"asset_id":"asset-video"}""")
        launch(AppVariant.TV)
        waitFor("video item") { vm.playbackState.value.prepared?.item?.row?.id == "item-1" }
        waitFor("next item") { vm.playbackState.value.prepared?.item?.row?.id == "item-2" }
    }

    @Test
    fun creationWidgetsAskTheServerThePlayerRunsOn() {
        // The default backend of the build is not running here; the test's server is the one saved.
        update("creations", "creation-1", """{"widgets":[{"type":"text","text":"Bienvenidos","x":0,"y":0,"w":900,"h":200},{"type":"news","x":0,"y":400,"w":1600,"h":600}]}""")
        launch(AppVariant.TV)
        waitFor("news in the creation") { "Bienvenidos" in texts() && texts().any { it == "Jornada de puertas abiertas" || it == "Nuevo horario" } }
    }
}
