/*
 * Keeps a player's state in a StateFlow of PlayerSnapshot, filled through the SupabaseApi that
 * bind builds from the config. Sync calls read the screen, alerts, default playlists and
 * schedules, then choose the active playlists; a manually chosen playlist overrides the schedule.
 * Items are reloaded only when the layout key or the server's items fingerprint has changed. A
 * reload first fetches local files for PDFs, and for video and audio without a source URL, with
 * progress shown in the state. A background job on the attached scope then prefetches PDFs and
 * images and patches their paths into the state. Network methods return early until bind is
 * called, and background work needs attachScope.
 */
package com.lanvovia.player.sync

import android.content.Context
import com.lanvovia.player.AppVariant
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PlaylistItemRow
import com.lanvovia.player.data.model.ScheduleRow
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.domain.ScheduleResolver
import com.lanvovia.player.util.DeviceInfoCollector
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generatePairingCode
import com.lanvovia.player.util.isLegacyStoragePath
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncManager(internal val cache: CacheManager, private val appContext: Context) {

    /**
     * Null until bind runs; every method that needs it returns early (null, the unchanged item or
     * nothing) while it is unset.
     */
    private var api: SupabaseApi? = null
    private var config: PlayerConfig? = null
    /**
     * Each write copies the current snapshot and changes only the named fields, so fields set
     * elsewhere survive.
     */
    private val _state = MutableStateFlow(PlayerSnapshot())
    val state: StateFlow<PlayerSnapshot> = _state.asStateFlow()
    /**
     * The one background prefetch being tracked; it is cancelled and joined before a new
     * foreground pass downloads files.
     */
    private var prefetchJob: Job? = null
    /**
     * These two hold the values from the last playlist pass; setting them to null makes the next
     * pass reload items.
     */
    private var lastLayoutKey: String? = null
    private var lastItemsFingerprint: String? = null

    /**
     * Replaces the API client only; the state and the two comparison keys are kept.
     */
    fun bind(config: PlayerConfig) {
        this.config = config
        api = SupabaseApi(config.supabaseUrl, config.supabaseKey)
    }

    /**
     * Returns the existing screen for the device, or else tries up to five new pairing codes; null
     * when every insert answers null.
     */
    suspend fun registerOrLoad(deviceId: String): ScreenRow? {
        val api = api ?: return null
        // An existing screen for this device is reused before any pairing code is generated. A
        // server that can't be reached or read answers null.
        val found = runCatching { api.findScreenByDevice(deviceId) }.getOrElse {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being treated as
            // a failed lookup.
            if (it is CancellationException) throw it
            DiagnosticLog.w("sync", "screen lookup failed", it)
            return null
        }
        found?.let { return it }
        // A null answer from insertScreen leads to a fresh code; an exception from insertScreen is
        // not caught here.
        repeat(5) {
            val code = generatePairingCode()
            api.insertScreen(deviceId, code)?.let { return it }
        }
        return null
    }

    /** Heartbeat completo con información del dispositivo y de la caché (1 llamada). */
    suspend fun sendFullHeartbeat(deviceId: String): Long? {
        val api = api ?: return null
        // The checks run in order, so pdi wins over touch and tv is the fallback.
        val variant = when {
            AppVariant.isPdi() -> "pdi"
            AppVariant.isTouch() -> "touch"
            else -> "tv"
        }
        return api.heartbeat(
            deviceId = deviceId,
            variant = variant,
            appVersion = "1.0.3",
            deviceInfo = DeviceInfoCollector.collect(appContext),
            cacheUsedBytes = cache.cacheSizeBytes(),
            activePlaylistId = _state.value.activePlaylistIds.firstOrNull(),
        )
    }

    /** Ligero: alertas y playlists. */
    suspend fun syncLight(screenId: String, deviceId: String) {
        // Errors from refreshAlerts are logged there, while errors from refreshPlaylists reach the
        // caller.
        refreshAlerts(screenId)
        refreshPlaylists(screenId, deviceId)
        DiagnosticLog.i("sync", "syncLight ok")
    }

    /** Completo: pantalla, alertas y playlists. */
    suspend fun syncAll(screenId: String, deviceId: String, forceReloadItems: Boolean = false) {
        val api = api ?: return
        // Any earlier error is cleared before the sync starts.
        _state.value = _state.value.copy(error = null)
        if (forceReloadItems) {
            lastLayoutKey = null
            lastItemsFingerprint = null
        }
        try {
            // Alerts are written to the state only after syncPlaylists returns, so a failure there
            // keeps the old alerts. Any Throwable is logged, and fields written before it stay.
            api.findScreenByDevice(deviceId)?.let { updateScreen(it) }
            val alerts = api.alerts(screenId)
            syncPlaylists(screenId, forceReloadItems)
            _state.value = _state.value.copy(alerts = alerts)
        } catch (e: Throwable) {
            DiagnosticLog.w("sync", "syncAll partial failure", e)
        }
    }

    suspend fun refreshPlaylists(screenId: String, deviceId: String, forceReloadItems: Boolean = false) {
        val api = api ?: return
        api.findScreenByDevice(deviceId)?.let { updateScreen(it) }
        syncPlaylists(screenId, forceReloadItems)
        DiagnosticLog.i("sync", "playlists refreshed")
    }

    /**
     * Empty on either side gives false, so an empty state never counts as already matching the
     * active playlists.
     */
    private fun itemsMatchActivePlaylist(active: List<String>): Boolean {
        if (_state.value.items.isEmpty() || active.isEmpty()) return false
        val activeSet = active.toSet()
        return _state.value.items.all { it.row.playlistId in activeSet }
    }

    /**
     * Example: defaults [a,b], active [b] and one schedule s1 give
     * "a,b|b|s1:b:start:end:day:prio:true". Schedules are sorted by id so server order doesn't
     * change the key, while the list order of the playlists is kept.
     */
    private fun buildLayoutKey(
        defaults: List<String>,
        active: List<String>,
        schedules: List<ScheduleRow>,
    ): String {
        val schedPart = schedules.sortedBy { it.id }
            .joinToString(";") { s ->
                "${s.id}:${s.playlistId}:${s.startTime}:${s.endTime}:${s.dayOfWeek}:${s.priority}:${s.isActive}"
            }
        return "${defaults.joinToString(",")}|${active.joinToString(",")}|$schedPart"
    }

    private suspend fun syncPlaylists(screenId: String, forceReloadItems: Boolean = false) {
        val api = api ?: return
        val cfg = config ?: return
        val defaults = api.defaultPlaylists(screenId)
            .sortedBy { it.position }
            .map { it.playlistId }
        // Inactive schedules are dropped before they feed both the resolver and the layout key.
        val schedules = api.schedules(screenId).filter { it.isActive }
        // A manually selected playlist overrides the schedule.
        val active = manualPlaylistId?.let { listOf(it) }
            ?: ScheduleResolver.activePlaylistIds(schedules, defaults)
        // Metadata is fetched once for the union of both lists, and not at all when it is empty.
        val metaIds = (defaults + active).distinct()
        val meta = if (metaIds.isEmpty()) emptyMap() else api.playlistMeta(metaIds).associateBy { it.id }
        val layoutKey = buildLayoutKey(defaults, active, schedules)

        // Playlist ids and metadata are published even when the item reload is skipped below.
        _state.value = _state.value.copy(
            defaultPlaylistIds = defaults,
            activePlaylistIds = active,
            manualPlaylistId = manualPlaylistId,
            playlistMeta = meta,
        )

        // With no active playlist the items are cleared and the fingerprint reset, so the next
        // non-empty pass cannot skip.
        if (active.isEmpty()) {
            lastLayoutKey = layoutKey
            lastItemsFingerprint = null
            _state.value = _state.value.copy(items = emptyList(), loading = false)
            return
        }

        // A failed fingerprint becomes an empty string, which the check below never treats as
        // unchanged.
        val itemsFp = try {
            api.playlistItemsFingerprint(active)
        } catch (e: Throwable) {
            DiagnosticLog.w("sync", "fingerprint failed, forcing reload", e)
            ""
        }

        // Every condition must hold to skip. For example, the same key and fingerprint "x" twice,
        // with all items from the active list, skip; a manual playlist always reloads.
        val skipReload = !forceReloadItems &&
            manualPlaylistId == null &&
            layoutKey == lastLayoutKey &&
            itemsFp.isNotEmpty() &&
            itemsFp == lastItemsFingerprint &&
            itemsMatchActivePlaylist(active)

        // Saved even when reloading, so the next pass compares against this one.
        lastLayoutKey = layoutKey
        lastItemsFingerprint = itemsFp

        if (skipReload) {
            DiagnosticLog.i("sync", "playlists unchanged, skip item reload")
            return
        }

        loadPlaylistItems(active, cfg)
    }

    private suspend fun loadPlaylistItems(playlistIds: List<String>, cfg: PlayerConfig) {
        val api = api ?: return
        if (playlistIds.isEmpty()) {
            _state.value = _state.value.copy(items = emptyList(), loading = false)
            return
        }
        // Rows follow the order of playlistIds, then position; with [p2,p1], p2's rows come first.
        val rows = api.playlistItems(playlistIds)
            .sortedWith(compareBy<PlaylistItemRow> { playlistIds.indexOf(it.playlistId) }
                .thenBy { it.position })
        val creationIds = rows.mapNotNull { it.creationId }.distinct()
        // A row whose creation is not returned gets null for it in its PlaybackItem.
        val creations = api.creations(creationIds).associateBy { it.id }
        val playbackItems = rows.map { row ->
            if (row.creationId != null) {
                PlaybackItem(row, creations[row.creationId], kind = AssetKind.CREATION)
            } else {
                PlaybackItem(row, kind = AssetKind.from(row.asset?.kind))
            }
        }
        // The previous background prefetch ends first, so it writes neither a file nor the loading
        // state this pass is using.
        prefetchJob?.cancelAndJoin()
        val enrichedItems = enrichWithCache(playbackItems, cfg)
        // Compares row ids in order before enrichment; this only decides whether the ready line is
        // logged.
        val itemsChanged = _state.value.items.map { it.row.id } != playbackItems.map { it.row.id }
        // Foreground downloads are finished here, so the download flags and progress are reset.
        _state.value = _state.value.copy(items = enrichedItems, loading = false, downloading = false, progress = 0 to 0)
        if (itemsChanged || _state.value.items.isEmpty()) {
            DiagnosticLog.i("sync", "Playlist lista (${enrichedItems.size} items)")
        }
        // Background prefetch gets the items before enrichment and checks the cache itself.
        startBackgroundPrefetch(playbackItems, cfg)
    }

    private suspend fun enrichWithCache(
        items: List<PlaybackItem>,
        cfg: PlayerConfig,
    ): List<PlaybackItem> {
        val api = api ?: return items
        // Distinct by storage path, so progress counts each file once even when several rows share
        // it.
        val toDownload = items.filter { needsMediaPreload(it) }.distinctBy { it.row.asset?.storagePath }
        var done = 0
        val total = toDownload.size
        if (total > 0) {
            _state.value = _state.value.copy(loading = true, downloading = true, progress = 0 to total)
        }
        // This holds files downloaded in this pass, and the paths that failed, so a repeated path
        // is not downloaded twice.
        val sessionCachePaths = mutableMapOf<String, String>()
        val failedPaths = mutableSetOf<String>()
        // Each item tries this pass's downloads, then the persistent cache, then a download.
        return items.map { item ->
            val path = item.row.asset?.storagePath
            val cachedPath = path?.let { sessionCachePaths[it] ?: cache.getCachedPath(it) }
            if (cachedPath != null) {
                return@map item.copy(localFilePath = cachedPath)
            }
            if (needsMediaPreload(item) && path != null && !isLegacyStoragePath(path) && path !in failedPaths) {
                val dest = cache.localPathFor(path)
                // Each download is limited to PREFETCH_TIMEOUT_MS; a timeout or an empty file
                // counts as a failure.
                val ok = withTimeoutOrNull(PREFETCH_TIMEOUT_MS) {
                    api.downloadToFile(cfg.apiBase, path, dest).let { it && dest.length() > 0L }
                } ?: false
                // done counts every attempt, good or failed, so progress ends at total.
                done++
                _state.value = _state.value.copy(progress = done to total)
                if (ok) {
                    DiagnosticLog.i("sync", "media cached: $path")
                    sessionCachePaths[path] = dest.absolutePath
                    item.copy(localFilePath = dest.absolutePath)
                } else {
                    DiagnosticLog.w("sync", "media preload failed: $path")
                    failedPaths += path
                    item
                }
            } else {
                item
            }
        }
    }

    /** Garantiza archivo local inmediato (principalmente PDF) antes de mostrarlo. */
    suspend fun ensureItemCached(item: PlaybackItem): PlaybackItem {
        // Only PDFs are downloaded here; other kinds just pick up a cached file when one exists.
        if (item.localFilePath != null) return item
        val asset = item.row.asset ?: return item
        val path = asset.storagePath ?: return item
        if (isLegacyStoragePath(path)) return item
        cache.getCachedPath(path)?.let { return item.copy(localFilePath = it) }
        if (item.kind != AssetKind.PDF) return item

        val cfg = config ?: return item
        val api = api ?: return item
        val dest = cache.localPathFor(path)
        // runCatching turns any exception from the download into a plain failure.
        val ok = runCatching {
            api.downloadToFile(cfg.apiBase, path, dest) && dest.length() > 0L
        }.getOrDefault(false)
        if (ok) {
            DiagnosticLog.i("sync", "PDF cached on play: $path")
            val local = dest.absolutePath
            // Also patches every item in the state that shares this path.
            updateItemLocalPath(item.row.id, path)
            return item.copy(localFilePath = local)
        }
        DiagnosticLog.w("sync", "PDF cache on play failed: $path")
        return item
    }

    /**
     * PDFs always qualify; video and audio only without a sourceUrl. Images are left to the
     * background prefetch.
     */
    private fun needsMediaPreload(item: PlaybackItem): Boolean {
        val asset = item.row.asset ?: return false
        val path = asset.storagePath?.takeIf { it.isNotBlank() } ?: return false
        if (isLegacyStoragePath(path)) return false
        return when (item.kind) {
            AssetKind.PDF -> true
            AssetKind.VIDEO, AssetKind.AUDIO -> asset.sourceUrl.isNullOrBlank()
            else -> false
        }
    }

    /**
     * Descarga en segundo plano PDF e imágenes; cancela el prefetch anterior.
     */
    private fun startBackgroundPrefetch(items: List<PlaybackItem>, cfg: PlayerConfig) {
        val scope = scope ?: return
        // A plain cancel is enough here because loadPlaylistItems has already joined the earlier
        // job.
        prefetchJob?.cancel()
        prefetchJob = scope.launch {
            prefetchStaticAssets(items, cfg)
        }
    }

    private suspend fun prefetchStaticAssets(items: List<PlaybackItem>, cfg: PlayerConfig) {
        val api = api ?: return
        val targets = items.filter { shouldPrefetchInBackground(it) }
        if (targets.isEmpty()) return

        var done = 0
        val total = targets.size
        // Sets loading but not downloading, so the state shows background work apart from the
        // foreground pass.
        _state.value = _state.value.copy(loading = true, progress = 0 to total)
        try {
            for (item in targets) {
                val path = item.row.asset?.storagePath ?: continue
                // PDFs cached by the foreground pass are found here and just counted.
                if (cache.getCachedPath(path) != null) {
                    done++
                    _state.value = _state.value.copy(progress = done to total)
                    continue
                }
                // A failure or timeout moves on to the next item silently; the item still counts
                // toward done.
                withTimeoutOrNull(PREFETCH_TIMEOUT_MS) {
                    val dest = cache.localPathFor(path)
                    if (api.downloadToFile(cfg.apiBase, path, dest) && dest.length() > 0L) {
                        updateItemLocalPath(item.row.id, path)
                    }
                }
                done++
                _state.value = _state.value.copy(progress = done to total)
            }
        } finally {
            // Runs on cancellation too, so loading never stays set after the job ends.
            _state.value = _state.value.copy(loading = false, progress = done to total)
        }
    }

    private fun shouldPrefetchInBackground(item: PlaybackItem): Boolean {
        val asset = item.row.asset ?: return false
        val path = asset.storagePath?.takeIf { it.isNotBlank() } ?: return false
        if (isLegacyStoragePath(path)) return false
        return when {
            item.kind == AssetKind.PDF -> true
            item.kind == AssetKind.IMAGE && asset.sourceUrl.isNullOrBlank() -> true
            else -> false
        }
    }

    /**
     * Does nothing unless the file is already in the cache; items are matched by storage path, not
     * by itemId.
     */
    internal fun updateItemLocalPath(itemId: String, storagePath: String) {
        val local = cache.getCachedPath(storagePath) ?: return
        val updated = _state.value.items.map { item ->
            if (item.row.asset?.storagePath == storagePath) {
                item.copy(localFilePath = local)
            } else item
        }
        _state.value = _state.value.copy(items = updated)
    }

    private var manualPlaylistId: String? = null
    private var scope: CoroutineScope? = null

    fun attachScope(scope: CoroutineScope) {
        this.scope = scope
    }

    /**
     * Resetting the keys makes the next sync reload. clearManualPlaylist keeps them, so the layout
     * key from the manual pass usually differs next time.
     */
    fun playManualPlaylist(playlistId: String) {
        manualPlaylistId = playlistId
        lastLayoutKey = null
        lastItemsFingerprint = null
    }

    fun clearManualPlaylist() {
        manualPlaylistId = null
    }

    fun updateScreen(screen: ScreenRow) {
        // The pairing code shown is always the one on the latest screen row.
        _state.value = _state.value.copy(screen = screen, pairingCode = screen.pairingCode)
    }

    fun setError(msg: String?) {
        _state.value = _state.value.copy(error = msg)
    }

    suspend fun refreshAlerts(screenId: String) {
        val api = api ?: return
        try {
            val alerts = api.alerts(screenId)
            _state.value = _state.value.copy(alerts = alerts)
            DiagnosticLog.i("sync", "alerts refreshed: ${alerts.size} live")
        } catch (e: Throwable) {
            DiagnosticLog.w("sync", "refreshAlerts failed", e)
        }
    }

    /**
     * Runs only for video or audio that has no sourceUrl and is not cached yet; the download runs
     * without being awaited on the attached scope.
     */
    fun cacheAfterPlayback(item: PlaybackItem) {
        val scope = scope ?: return
        val cfg = config ?: return
        val api = api ?: return
        val asset = item.row.asset ?: return
        val path = asset.storagePath ?: return
        if (isLegacyStoragePath(path)) return
        if (asset.sourceUrl.isNullOrBlank().not()) return
        if (item.kind != AssetKind.VIDEO && item.kind != AssetKind.AUDIO) return
        if (cache.getCachedPath(path) != null) return
        scope.launch {
            val dest = cache.localPathFor(path)
            if (api.downloadToFile(cfg.apiBase, path, dest) && dest.length() > 0L) {
                DiagnosticLog.i("sync", "cached after playback: ${item.row.id}")
                updateItemLocalPath(item.row.id, path)
            }
        }
    }

    companion object {
        /**
         * Ten minutes per file download.
         */
        private const val PREFETCH_TIMEOUT_MS = 600_000L
    }

}
