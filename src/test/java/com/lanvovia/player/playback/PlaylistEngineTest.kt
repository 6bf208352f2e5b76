/*
 * Runs PlaylistEngine on the main dispatcher under Robolectric's main looper, and advances virtual
 * time with runFor to step through items. The tests follow the engine's state (current index,
 * prepared render mode and cycle number) as items move on. Images and PDFs advance after their
 * two-second duration, videos wait for onVideoEnded, uncached PDFs are skipped, and
 * pauseForDashboard leaves nothing prepared. The second test checks that a pause arriving while
 * the next item is still being cached is not undone when that caching finishes.
 */
package com.lanvovia.player.playback

import android.os.Looper
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.MediaAsset
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PlaylistItemRow
import com.lanvovia.player.data.model.RenderMode
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistEngineTest {
    /**
     * Main here is the Robolectric main looper, so engine delays run only when runFor idles it.
     * Cancelling the scope after each test stops the engine's loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * The API base is used to build stream URLs for items that have no local file.
     */
    private val engine = PlaylistEngine(scope).apply { setApiBase("http://api") }

    @After
    fun stop() = scope.cancel()

    /**
     * Each item lasts two seconds and has storage path "o/<id>". A null local path means the item
     * is not cached.
     */
    private fun item(id: String, kind: AssetKind, local: String? = null) = PlaybackItem(
        PlaylistItemRow(id, "p", asset = MediaAsset(id, kind = kind.name.lowercase(), storagePath = "o/$id"), durationSeconds = 2),
        kind = kind,
        localFilePath = local,
    )

    /**
     * idleFor advances the looper clock and runs the tasks due by then, so runFor(0) only runs
     * what is already due.
     */
    private fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Reduces the state to (index, prepared mode, cycle number) so each step is a single
     * comparison.
     */
    private fun now() = engine.state.value.let { Triple(it.index, it.prepared?.mode, it.cycleNumber) }

    @Test
    fun stepsThroughItemsCountsCyclesAndPausesForTheDashboard() {
        val finished = mutableListOf<String>()
        engine.onItemFinished = { finished += it.row.id }
        val items = listOf(item("img", AssetKind.IMAGE), item("pdf", AssetKind.PDF), item("vid", AssetKind.VIDEO))
        engine.setItems(items)
        runFor(0)
        assertEquals(Triple(0, RenderMode.NATIVE_IMAGE, 1), now())
        // With no local file, the image streams from the API base plus "/storage/" plus its
        // storage path.
        assertEquals("http://api/storage/o/img", engine.state.value.prepared?.cachedUri)
        // An uncached PDF is skipped for a second, and prepared again once its file arrives.
        runFor(2)
        assertEquals(Triple(1, RenderMode.SKIP, 1), now())
        // Only the PDF is replaced, by one cached at /cache/menu.pdf, while the engine still
        // stands on index 1.
        engine.setItems(items.toMutableList().apply { this[1] = item("pdf", AssetKind.PDF, "/cache/menu.pdf") })
        runFor(0)
        assertEquals(Triple(1, RenderMode.NATIVE_PDF, 1), now())
        assertEquals("file:///cache/menu.pdf", engine.state.value.prepared?.cachedUri)
        // A video waits for its end, then the list starts its second cycle.
        runFor(2)
        assertEquals(Triple(2, RenderMode.NATIVE_VIDEO, 1), now())
        // Thirty seconds is far past the two-second duration, yet the video stays current until
        // onVideoEnded is called.
        runFor(30)
        engine.onVideoEnded()
        runFor(0)
        // Only the video was reported to onItemFinished; the image and PDF advanced earlier
        // without adding to the list.
        assertEquals(listOf("vid"), finished)
        // Wrapping from the last item back to index 0 raises the cycle number from 1 to 2.
        assertEquals(Triple(0, RenderMode.NATIVE_IMAGE, 2), now())

        engine.pauseForDashboard()
        runFor(10)
        assertEquals(true, engine.state.value.isIdle)
        assertNull(engine.state.value.prepared)
        engine.resumeFromDashboard()
        runFor(0)
        // Resuming starts again at index 0 but keeps cycle 2, so a dashboard pause does not count
        // as a new cycle.
        assertEquals(Triple(0, RenderMode.NATIVE_IMAGE, 2), now())
    }

    @Test
    fun aPauseWhileTheNextItemIsBeingCachedKeepsTheEngineIdle() {
        // The item after a video takes five seconds to cache before it can be prepared.
        engine.setCacheEnsurer { if (it.kind == AssetKind.IMAGE) delay(5_000); it }
        engine.setItems(listOf(item("vid", AssetKind.VIDEO), item("img", AssetKind.IMAGE)))
        runFor(0)
        engine.onVideoEnded()
        // One second after the video ends, the image is still within its five-second caching
        // delay, so the pause lands mid-cache. runFor(10) then lets the caching finish.
        runFor(1)
        engine.pauseForDashboard()
        runFor(10)
        assertEquals(true, engine.state.value.isIdle)
        assertNull(engine.state.value.prepared)
    }
}
