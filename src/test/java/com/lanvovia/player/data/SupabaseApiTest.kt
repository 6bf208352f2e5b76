/*
 * Exercises SupabaseApi against a local backend on a loopback port that is seeded with rows such
 * as screen-1, owner-1, playlist-1 and playlist-2. Several tests go through the API's callers,
 * MessageManager, IdleDashboardLoader and CacheManager, so the calls are checked the way those
 * callers drive them. The row and set helpers read and write the backend's store directly, to see
 * what a write really changed or to alter data between calls. MediaUrls.openMeteoBase is global:
 * start points it at the same backend so weather requests stay local, and stop restores the
 * BuildConfig value.
 */
package com.lanvovia.player.data

import com.lanvovia.player.BuildConfig
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.util.DashboardStrings
import com.lanvovia.player.util.PlayerLocale
import com.lanvovia.player.util.TvStateReport
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn
import stubs.backend.text

@RunWith(RobolectricTestRunner::class)
class SupabaseApiTest {
    private val backend = BackendStandIn()
    private lateinit var url: String
    private lateinit var api: SupabaseApi

    @Before
    fun start() {
        // backend.start() returns the port it bound, so each test instance gets its own base URL.
        url = "http://127.0.0.1:${backend.start()}"
        MediaUrls.openMeteoBase = url
        api = SupabaseApi(url, "test-key")
    }

    @After
    fun stop() {
        MediaUrls.openMeteoBase = BuildConfig.OPEN_METEO_BASE
        backend.stop()
    }

    /**
     * single() throws when zero or several rows in the table have that id, so a missing or
     * duplicated seed row fails the test.
     */
    private fun row(table: String, id: String) = backend.store.rows(table).single { it.text("id") == id }

    /**
     * Updates one column of the row whose id matches, using the backend's "eq.<id>" filter form.
     */
    private fun set(table: String, id: String, col: String, value: JsonPrimitive) {
        backend.store.update(table, listOf("id" to "eq.$id"), JsonObject(mapOf(col to value)))
    }

    @Test
    fun screenIsRegisteredOnceAndFoundAgainByDevice() = runBlocking {
        // device-new has no screen row yet, so the lookup is null until insertScreen creates one.
        assertNull(api.findScreenByDevice("device-new"))
        val screen = api.insertScreen("device-new", "424242")!!
        assertEquals("unpaired", screen.status)
        assertEquals(screen, api.findScreenByDevice("device-new"))
        // A pairing code in use is refused with null, so registration retries with a new code.
        assertNull(api.insertScreen("device-other", "424242"))
        // device-1 is seeded with owner owner-1, unlike the screen just inserted.
        assertEquals("owner-1", api.findScreenByDevice("device-1")!!.ownerId)
    }

    @Test
    fun playlistsItemsAndCreationsComeBackAsTheSyncUsesThem() = runBlocking {
        assertEquals(listOf("playlist-1"), api.defaultPlaylists("screen-1").map { it.playlistId })
        val schedule = api.schedules("screen-1").single()
        // The seeded schedule points at playlist-2 and has a null day of week.
        assertEquals("playlist-2" to null, schedule.playlistId to schedule.dayOfWeek)
        assertTrue(api.playlistMeta(listOf("playlist-1", "playlist-2")).associateBy { it.id }.getValue("playlist-1").requiresReadConfirmation)
        val items = api.playlistItems(listOf("playlist-1"))
        assertEquals(listOf("item-1", "item-2", "item-3"), items.map { it.id })
        // The middle item maps to null. Exactly one item carries a creationId, which the creations
        // call below resolves.
        assertEquals(listOf(AssetKind.IMAGE, null, AssetKind.PDF), items.map { it.asset?.let { a -> AssetKind.from(a.kind) } })
        assertEquals("owner-1/welcome.png" to "", items[0].asset!!.storagePath to items[0].asset!!.sourceUrl)
        val creation = api.creations(items.mapNotNull { it.creationId }).single()
        assertEquals("color" to 2, creation.background.type to creation.widgets.size)
        // An empty id list gives an empty list.
        assertEquals(emptyList<Any>(), api.creations(emptyList()))
        assertEquals(1, api.tvPowerSchedules("screen-1").single().dayOfWeek)

        // The fingerprint must stay the same while the data is unchanged and change when an
        // asset's storage_path changes.
        val fingerprint = api.playlistItemsFingerprint(listOf("playlist-1"))
        assertEquals(fingerprint, api.playlistItemsFingerprint(listOf("playlist-1")))
        set("media_assets", "asset-pdf", "storage_path", JsonPrimitive("owner-1/menu-v2.pdf"))
        assertNotEquals(fingerprint, api.playlistItemsFingerprint(listOf("playlist-1")))
    }

    @Test
    fun adminMessagesAlertsAndReceiptsRoundTrip() = runBlocking {
        // Bound to screen-1, refreshPending loads the seeded pending admin message into incoming.
        val messages = MessageManager().apply { bind(api, "screen-1") }
        messages.refreshPending()
        assertEquals("Bienvenidos al nuevo sistema", messages.incoming.value!!.body)
        assertTrue(messages.sendToAdmin("owner-1", "Recibido"))
        messages.dismissIncoming()
        // Dismissing the message is what stamps read_at on msg-1 in the backend.
        assertNotNull(row("screen_messages", "msg-1").text("read_at"))
        // The screen's own message is not offered back to it as an admin message.
        messages.refreshPending()
        assertNull(messages.incoming.value)
        assertTrue(api.sendReplyMessage("screen-1", "owner-1", "Visto", "reply", "alert-1", null))
        val sent = backend.store.rows("screen_messages").filter { it.text("sender") == "screen" }
        // Of the two rows the screen sent, the plain message has no alert_id and the reply is
        // linked to alert-1.
        assertEquals(listOf("message" to null, "reply" to "alert-1"), sent.map { it.text("kind") to it.text("alert_id") })

        val alert = api.alerts("screen-1").single()
        assertEquals("2099-01-01T00:00:00Z" to true, alert.expiresAt to alert.requiresReadConfirmation)
        assertTrue(api.insertAlertReadReceipt("alert-1", "screen-1"))
        // A repeated receipt for the same alert and screen still reports true but leaves a single
        // row, so a retried confirmation is not duplicated.
        assertTrue(api.insertAlertReadReceipt("alert-1", "screen-1"))
        assertEquals(1, backend.store.rows("alert_read_receipts").size)
        assertTrue(api.insertPlaylistReadReceipt("playlist-1", "screen-1", 2))
        // The cycle number passed as 2 is read back through text(), hence the string "2".
        assertEquals("2", backend.store.rows("playlist_read_receipts").single().text("cycle_number"))
    }

    @Test
    fun idleDashboardLoadsProfileNewsPhotosAndWeather() = runBlocking {
        // url is passed as the base against which relative storage paths in profile, news and
        // photo data are resolved.
        val loader = IdleDashboardLoader().apply { bind(api, "owner-1", url) }
        loader.refresh()
        val data = loader.data.value
        assertEquals("Centro Demo" to "$url/storage/owner-1/logo.png", data.brandName to data.brandLogoUrl)
        // Drafts are left out and pinned posts come first; relative image URLs resolve on apiBase.
        assertEquals(listOf("Jornada de puertas abiertas", "Nuevo horario"), data.news.map { it.title })
        assertEquals("$url/storage/owner-1/welcome.png", data.news[0].imageUrl)
        assertEquals(listOf("$url/storage/owner-1/welcome.png", "$url/storage/owner-1/logo.png"), data.photos.map { it.sourceUrl })
        assertEquals(listOf("Bienvenida", "Menú del día"), data.library.map { it.name })
        assertEquals(PlayerLocale.GL, data.locale)
        val weather = data.weather!!
        assertEquals(listOf(17, 16, 81, 14), listOf(weather.temp, weather.feels, weather.humidity, weather.wind))
        // The expected description is taken from DashboardStrings for weather code 3 in Galician,
        // so the test follows the string table instead of fixing the text.
        assertEquals("A Coruña" to DashboardStrings.wmoDescription(3, PlayerLocale.GL), weather.city to weather.desc)

        // A city the geocoder does not know leaves the weather out, not the dashboard.
        backend.store.update("profiles", listOf("user_id" to "eq.owner-1"), JsonObject(mapOf("weather_city" to JsonPrimitive("Atlantis"))))
        loader.refresh()
        assertNull(loader.data.value.weather)
        // Only the weather is dropped; the news from the same refresh is still there.
        assertEquals(2, loader.data.value.news.size)
    }

    @Test
    fun screenReportsDoNotEchoAsScreenChanges() = runBlocking {
        // Sends a heartbeat with fixed app fields. Per the assertions, it returns the screen's
        // dashboard refresh nonce, or null for a device with no screen row.
        suspend fun beat(device: String) = api.heartbeat(device, "tv", "1.0.3", JsonObject(emptyMap()), 0L, null)
        assertEquals(0L, beat("device-1"))
        set("screens", "screen-1", "dashboard_refresh_nonce", JsonPrimitive(3))
        val changed = mutableListOf<String>()
        val realtime = backend.store.onChange
        // The wrapper records each changed table and still forwards to the original handler, so
        // realtime delivery keeps working during the test.
        backend.store.onChange = { table, type, record, old -> changed += table; realtime(table, type, record, old) }
        assertEquals(3L, beat("device-1"))
        assertNull(beat("device-unknown"))
        api.reportTvState("device-1", TvStateReport(powerState = "on"))
        api.clearPendingWakeTv("device-1")
        // Neither the heartbeat, nor the TV state report, nor clearing the pending wake produced a
        // change event on screens. The state itself lands in screen_tv_states.
        assertEquals(emptyList<String>(), changed.filter { it == "screens" })
        assertEquals("on", backend.store.rows("screen_tv_states").single().text("power_state"))
        // reportTvMac writes to screens after the echo check, so its change is not part of what
        // was asserted.
        api.reportTvMac("device-1", "AA:BB:CC:DD:EE:FF")
        assertEquals("AA:BB:CC:DD:EE:FF", row("screens", "screen-1").text("tv_mac_address"))
    }

    @Test
    fun storageFilesAreCachedOncePerPath() = runBlocking {
        val cache = CacheManager(RuntimeEnvironment.getApplication())
        val path = "owner-1/menu.pdf"
        // localPathFor gives the destination file for a storage path. getCachedPath stays null
        // until that file exists.
        val dest = cache.localPathFor(path)
        assertNull(cache.getCachedPath(path))
        assertTrue(api.downloadToFile(url, path, dest))
        assertEquals(dest.absolutePath, cache.getCachedPath(path))
        // The cache size equals this one file's length, so the file is the only thing counted.
        assertEquals(dest.length(), cache.cacheSizeBytes())
        // A missing remote file gives false and no cached path, so a failed download is never
        // reported as cached.
        assertFalse(api.downloadToFile(url, "owner-1/missing.pdf", cache.localPathFor("owner-1/missing.pdf")))
        assertNull(cache.getCachedPath("owner-1/missing.pdf"))
        cache.clearAll()
        assertNull(cache.getCachedPath(path))
    }
}
