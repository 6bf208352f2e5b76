/*
 * Runs SyncManager end to end against the local backend. syncAll resolves the screen, the default
 * and scheduled playlists, playlist metadata and items, downloads uncached files through
 * CacheManager, and publishes the result in its state. The first test checks that an all-day
 * schedule beats the default playlist, that a manual choice beats the schedule until cleared, and
 * that the PDF is cached. The second checks that an unchanged fingerprint keeps the same item list
 * and that an asset change forces a reload.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.model.AssetKind
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val backend = BackendStandIn()
    private lateinit var sync: SyncManager

    @Before
    fun start() {
        val url = "http://127.0.0.1:${backend.start()}"
        val app = RuntimeEnvironment.getApplication()
        // The same loopback URL serves as both the API base and the Supabase URL.
        sync = SyncManager(CacheManager(app), app).apply { bind(PlayerConfig(url, url, "test-key")) }
    }

    @After
    fun stop() = backend.stop()

    private fun set(table: String, id: String, col: String, value: JsonPrimitive) {
        backend.store.update(table, listOf("id" to "eq.$id"), JsonObject(mapOf(col to value)))
    }

    /**
     * A getter, so every use reads the current state value rather than a copy taken earlier.
     */
    private val state get() = sync.state.value

    @Test
    fun fullSyncFollowsScheduleThenManualChoiceAndCachesThePdf() = runBlocking {
        // The seeded schedule (playlist-2) made to cover the whole day wins over the default playlist-1.
        set("playlist_schedules", "sched-1", "start_time", JsonPrimitive("00:00:00"))
        set("playlist_schedules", "sched-1", "end_time", JsonPrimitive("23:59:59"))
        sync.syncAll("screen-1", "device-1")
        assertEquals("screen-1", state.screen?.id)
        assertEquals(listOf("playlist-1") to listOf("playlist-2"), state.defaultPlaylistIds to state.activePlaylistIds)
        assertEquals(setOf("playlist-1", "playlist-2"), state.playlistMeta.keys)
        // playlist-2 holds a single item, a PDF.
        val pdf = state.items.single()
        assertEquals(AssetKind.PDF, pdf.kind)
        // The cached file's length equals that of the media file the backend serves, so the whole
        // file was downloaded.
        assertEquals(File("stubs/backend/media/storage/owner-1/menu.pdf").readBytes().size.toLong(), File(pdf.localFilePath!!).length())
        // Both progress flags are cleared by the time syncAll returns.
        assertEquals(false to false, state.loading to state.downloading)

        // A manual choice overrides the schedule until it is cleared.
        sync.playManualPlaylist("playlist-1")
        sync.syncAll("screen-1", "device-1")
        assertEquals(listOf("playlist-1") to "playlist-1", state.activePlaylistIds to state.manualPlaylistId)
        // playlist-1 yields three items in order: an image, a creation and a PDF.
        val (image, creation, page) = state.items
        assertEquals(listOf(AssetKind.IMAGE, AssetKind.CREATION, AssetKind.PDF), state.items.map { it.kind })
        assertEquals("owner-1/welcome.png", image.row.asset?.storagePath)
        assertEquals("Cartel", creation.creation?.name)
        // The PDF in playlist-1 resolves to the same cached path as the one downloaded for
        // playlist-2.
        assertEquals(pdf.localFilePath, page.localFilePath)
        sync.clearManualPlaylist()
        sync.syncAll("screen-1", "device-1")
        // Once the manual choice is cleared, the schedule decides again and no manual id remains.
        assertEquals(listOf("playlist-2") to null, state.activePlaylistIds to state.manualPlaylistId)
    }

    @Test
    fun unchangedFingerprintSkipsTheItemReload() = runBlocking {
        set("playlist_schedules", "sched-1", "is_active", JsonPrimitive(false))
        sync.syncAll("screen-1", "device-1")
        val loaded = state.items
        sync.syncAll("screen-1", "device-1")
        // assertSame requires the very same list instance, so the second sync did not rebuild the
        // items.
        assertSame(loaded, state.items)
        // An asset change alters the fingerprint, so the items are loaded again.
        set("media_assets", "asset-img", "name", JsonPrimitive("Portada 2"))
        // refreshPlaylists also compares the fingerprint. The renamed asset changes it, so the
        // items are rebuilt and carry the new name.
        sync.refreshPlaylists("screen-1", "device-1")
        assertNotSame(loaded, state.items)
        assertEquals("Portada 2", state.items.first().row.asset?.name)
    }
}
