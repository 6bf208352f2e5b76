/*
 * Polls the backend for an admin message addressed to one screen and exposes at most one unread
 * message through a state flow. bind must run before start, refreshPending or sendToAdmin, or they
 * return early or report false. While a message is held, polling skips the fetch; dismissIncoming
 * clears it and marks it read so a later poll can load another.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.util.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageManager {
    private var api: SupabaseApi? = null
    private var screenId: String? = null
    private var pollJob: Job? = null

    private val _incoming = MutableStateFlow<ScreenMessageRow?>(null)
    val incoming: StateFlow<ScreenMessageRow?> = _incoming.asStateFlow()

    fun bind(api: SupabaseApi, screenId: String) {
        this.api = api
        this.screenId = screenId
    }

    /**
     * Cancels any earlier loop, fetches once right away, then waits between fetches; the interval
     * lambda is called on every pass, so the delay can change while the loop runs.
     */
    fun start(scope: CoroutineScope, pollIntervalMs: () -> Long) {
        pollJob?.cancel()
        pollJob = scope.launch {
            refreshPending()
            while (isActive) {
                delay(pollIntervalMs())
                refreshPending()
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    suspend fun refreshPending() {
        val currentApi = api ?: return
        val id = screenId ?: return
        // No fetch while a message is still held, so a new one never replaces an undismissed one.
        if (_incoming.value != null) return
        runCatching {
            currentApi.fetchPendingAdminMessage(id)?.let { _incoming.value = it }
        }.onFailure { e -> DiagnosticLog.w("messages", "poll failed", e) }
    }

    suspend fun dismissIncoming() {
        val message = _incoming.value ?: return
        _incoming.value = null
        api?.markMessageRead(message.id)
    }

    suspend fun sendToAdmin(ownerId: String, body: String): Boolean {
        val currentApi = api ?: return false
        val id = screenId ?: return false
        return currentApi.sendScreenMessage(id, ownerId, body)
    }
}
