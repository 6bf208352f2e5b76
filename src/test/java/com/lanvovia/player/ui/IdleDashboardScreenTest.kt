/*
 * Composes the idle dashboard and the creation canvas inside a Robolectric ComponentActivity and
 * checks them through the Compose semantics tree, without a Compose test rule. show sets the
 * content, idles the main looper and finds the compose root view. nodes walks the semantics tree
 * with parents before children, texts gathers every node's text, and click calls a node's OnClick
 * action and idles again so the change recomposes. Dashboard data comes from IdleDashboardLoader
 * reading the local backend, so the checked labels follow the seeded owner's locale. AppVariant
 * and MediaUrls.openMeteoBase are global and are reset in stop.
 */
package com.lanvovia.player.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.lanvovia.player.BuildConfig
import com.lanvovia.player.AppVariant
import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.CreationDoc
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.ui.widgets.CreationCanvas
import com.lanvovia.player.ui.widgets.CreationRenderEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class IdleDashboardScreenTest {
    private val backend = BackendStandIn()
    private lateinit var url: String
    private lateinit var api: SupabaseApi
    private lateinit var root: RootForTest
    /**
     * Kept so stop can destroy the activity; it stays null when show was never called.
     */
    private var activity: ActivityController<ComponentActivity>? = null

    @Before
    fun start() {
        url = "http://127.0.0.1:${backend.start()}"
        MediaUrls.openMeteoBase = url
        api = SupabaseApi(url, "test-key")
    }

    @After
    fun stop() {
        // A Compose activity left alive with a frame queued stops recomposition in later tests.
        activity?.destroy()
        // Idling after destroy runs the teardown work that destroy queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        MediaUrls.openMeteoBase = BuildConfig.OPEN_METEO_BASE
        backend.stop()
        AppVariant.current = AppVariant.TV
    }

    private fun show(content: @Composable () -> Unit) {
        // setup takes the activity through create, start and resume before the content is set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { this.activity = it }.get()
        activity.setContent(content = content)
        shadowOf(Looper.getMainLooper()).idle()
        // Searches the view tree depth first for the first view that is a RootForTest. The !!
        // below fails the test when none is found.
        fun View.composeRoot(): RootForTest? =
            this as? RootForTest ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).composeRoot() } }
        root = activity.window.decorView.composeRoot()!!
    }

    private fun nodes(node: SemanticsNode = root.semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * Nodes without a Text property contribute nothing.
     */
    private fun texts() = nodes().flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    private fun click(text: String) {
        // Takes the first node whose text list holds exactly this string. first throws when no
        // node has it, and the !! requires an OnClick action.
        val node = nodes().first { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } }
        node.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * showSendMessage reads AppVariant.isInteractive() at composition, so the variant must be set
     * before this is called. The other callbacks do nothing.
     */
    private fun dashboard(screen: ScreenRow, data: IdleDashboardData, onPlay: (String) -> Unit = {}) = show {
        IdleDashboardScreen(
            screen = screen,
            idleData = data,
            showSendMessage = AppVariant.isInteractive(),
            syncError = null,
            onSendMessage = {},
            onPlayPlaylist = onPlay,
            onConfigureServer = {},
            onOpenWakeSettings = {},
            onMinimize = {},
            notificationEvents = emptyList(),
            onReopenNotification = {},
        )
    }

    @Test
    fun dashboardShowsTheOwnersCentreInItsLanguageAndStartsALibraryPlaylist() {
        // Set before dashboard is called, so isInteractive() sees TOUCH.
        AppVariant.current = AppVariant.TOUCH
        val screen = runBlocking { api.findScreenByDevice("device-1")!! }
        val loader = IdleDashboardLoader().apply { bind(api, screen.ownerId, url) }
        runBlocking { loader.refresh() }
        val played = mutableListOf<String>()
        dashboard(screen, loader.data.value) { played += it }

        val shown = texts()
        // Galician labels, the pinned post first, the first photo's caption and the current weather.
        for (text in listOf("Centro Demo", "PANTALLA · Recepción", "● Emparellada", "NOVAS", "Jornada de puertas abiertas", "Nuestro centro", "17°", "Mensaxe ao administrador")) {
            // The message includes everything shown, so a failure lists what was actually
            // rendered.
            assertTrue("$text in $shown", text in shown)
        }
        click("Listas dispoñibles")
        // The library opens with both playlists and the Galician close label.
        assertTrue(texts().containsAll(listOf("Bienvenida", "Menú del día", "Pechar")))
        click("Menú del día")
        assertEquals(listOf("playlist-2"), played)
        // Choosing a playlist closes the library, so its entries are gone from the texts.
        assertFalse("Bienvenida" in texts())
    }

    @Test
    fun unpairedScreenShowsNoCentreContent() {
        // A freshly inserted unpaired screen, with no seeded owner content behind it.
        val screen = runBlocking { api.insertScreen("device-new", "424242")!! }
        val loader = IdleDashboardLoader().apply { bind(api, screen.ownerId, url) }
        // With an Unconfined scope the loader begins on the calling thread, and the dashboard is
        // then built from whatever data holds at that moment.
        loader.start(CoroutineScope(Dispatchers.Unconfined)) { 60_000 }
        dashboard(screen, loader.data.value)

        val shown = texts()
        // Spanish texts: the title shows the pairing code, news and photos show their empty texts,
        // and the weather is still loading.
        assertTrue(shown.containsAll(listOf("PANTALLA · 424242", "Aún no hay noticias publicadas.", "Sin fotos del centro todavía.", "Cargando tiempo…")))
        // The paired badge, the playlist library and the send button are all absent.
        assertFalse(shown.any { it == "● Emparejada" || it == "Listas disponibles" || it == "Mensaje al administrador" })
        // Stops the loader so its work does not outlive the test.
        loader.stop()
    }

    @Test
    fun creationWithTextClockAndImageWidgetsComposes() {
        // Four widgets: text, clock, ai-image, and a marquee given only a position. showDate is
        // given as a string.
        val doc = Json.decodeFromString<CreationDoc>(
            """{"id":"c","name":"Cartel","background":{"type":"image","value":"owner-1/welcome.png"},"widgets":[
              {"type":"text","text":"Bienvenidos","x":160,"y":120,"w":900,"h":200,"fontSize":72},
              {"type":"clock","x":1300,"y":120,"w":400,"h":200,"showDate":"false"},
              {"type":"ai-image","imagePath":"owner-1/logo.png","x":0,"y":600,"w":400,"h":400},
              {"type":"marquee","x":0,"y":0}]}""",
        )
        // The env supplies the owner and API base used to resolve the storage paths in the doc.
        show { CreationCanvas(doc, CreationRenderEnv(ownerId = "owner-1", apiBase = url)) }

        val shown = texts()
        // Both the text widget's string and "marquee", from the marquee that has no text of its
        // own, are rendered.
        assertTrue(shown.toString(), "Bienvenidos" in shown && "marquee" in shown)
        // The clock shows a time matching two digits, a colon and two digits.
        assertTrue(shown.toString(), shown.any { Regex("""\d\d:\d\d""").matches(it) })
        // A doc with widgets does not render the "Sin contenido" text.
        assertFalse("Sin contenido" in shown)
    }
}
