/*
 * Keeps a state flow of idle-screen dashboard data for one owner, refreshed by polling several API
 * fetches. Callers bind the API, owner and base URL first; start then launches a loop that loads
 * once and again after each poll interval, stop cancels it, and refresh runs a single load on the
 * caller's coroutine. Each load fetches the profile first because locale and weather depend on it,
 * resolves image URLs against the base, and publishes one new snapshot. A failed load is only
 * logged, so the previous snapshot stays visible.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.NewsPostRow
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PlayerLocale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IdleDashboardLoader {
    private val _data = MutableStateFlow(IdleDashboardData())
    val data: StateFlow<IdleDashboardData> = _data.asStateFlow()

    private var loadJob: Job? = null
    private var api: SupabaseApi? = null
    private var ownerId: String? = null
    private var apiBase: String = ""

    fun bind(api: SupabaseApi, ownerId: String?, apiBase: String) {
        this.api = api
        this.ownerId = ownerId
        this.apiBase = apiBase
    }

    /**
     * Cancelling any earlier job first keeps at most one polling loop running. A null or blank
     * owner resets the data to defaults and starts nothing. The interval lambda is read before
     * every wait, so a changed interval applies from the next cycle.
     */
    fun start(scope: CoroutineScope, pollIntervalMs: () -> Long) {
        loadJob?.cancel()
        val owner = ownerId
        if (owner.isNullOrBlank()) {
            _data.value = IdleDashboardData()
            return
        }
        loadJob = scope.launch {
            load()
            while (isActive) {
                delay(pollIntervalMs())
                load()
            }
        }
    }

    fun stop() {
        loadJob?.cancel()
        loadJob = null
    }

    suspend fun refresh() {
        load()
    }

    /**
     * Returns without loading until bind has supplied an API and a non-null owner.
     */
    private suspend fun load() {
        val api = this.api ?: return
        val owner = ownerId ?: return
        val base = apiBase

        try {
            val profile = api.fetchProfile(owner)
            val locale = PlayerLocale.from(profile?.locale)
            val news = api.fetchPublishedNews(owner).map { resolveNewsImage(it, base) }
            val photos = api.fetchCenterPhotos(owner).mapNotNull { resolvePhotoUrl(it, base) }
            val library = api.fetchLibraryPlaylists(owner)
            val weather = api.fetchWeather(profile, locale)
            _data.value = IdleDashboardData(
                brandName = profile?.displayName,
                brandLogoUrl = api.resolveBrandLogoUrl(profile?.brandLogoPath, base),
                news = news,
                photos = photos,
                library = library,
                weather = weather,
                locale = locale,
                dashboardTheme = profile?.dashboardTheme ?: "classic",
            )
            DiagnosticLog.i(
                "idle",
                "loaded news=${news.size} photos=${photos.size} weather=${weather != null} " +
                    "titles=${news.take(3).joinToString { it.title }}",
            )
        } catch (e: Throwable) {
            DiagnosticLog.w("idle", "dashboard load failed", e)
        }
    }

    private fun resolveNewsImage(news: NewsPostRow, base: String): NewsPostRow {
        // If resolution yields null, the original URL is kept; an unchanged row is returned as is
        // instead of copied.
        val resolved = news.imageUrl?.let { MediaUrls.resolveSourceUrl(base, it) ?: it }
        return if (resolved == news.imageUrl) news else news.copy(imageUrl = resolved)
    }

    /**
     * A non-blank storage path wins over the source URL; rows left with no usable URL return null
     * and are dropped from the photo list.
     */
    private fun resolvePhotoUrl(photo: CenterPhotoRow, base: String): CenterPhotoRow? {
        val url = if (!photo.storagePath.isNullOrBlank()) {
            MediaUrls.storageProxyUrl(base, photo.storagePath)
        } else {
            MediaUrls.resolveSourceUrl(base, photo.sourceUrl) ?: photo.sourceUrl
        }
        if (url.isNullOrBlank()) return null
        return photo.copy(sourceUrl = url)
    }
}
