package com.lanvovia.player.playback

import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.util.DiagnosticLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Motor de reproducción: alinea el índice con el orden de la playlist,
 * gestiona timers para imagen/PDF y reinicia si cambia el orden.
 */
class PlaylistEngine(
    private val scope: CoroutineScope,
    private val registry: ContentRendererRegistry = ContentRendererRegistry(),
) {
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var apiBase: String = ""
    private var timerJob: Job? = null
    private var prepareJob: Job? = null
    private var cacheEnsurer: (suspend (PlaybackItem) -> PlaybackItem)? = null

    /** Se invoca con el item actual cuando termina su reproducción. */
    var onItemFinished: ((PlaybackItem) -> Unit)? = null

    fun setApiBase(base: String) {
        apiBase = base
    }

    fun currentApiBase(): String = apiBase

    fun setCacheEnsurer(ensurer: suspend (PlaybackItem) -> PlaybackItem) {
        cacheEnsurer = ensurer
    }

    fun setItems(items: List<PlaybackItem>, downloading: Boolean = false) {
        if (items.isEmpty()) {
            timerJob?.cancel()
            prepareJob?.cancel()
            _state.value = PlaybackState(items = emptyList(), isIdle = true)
            return
        }
        val prev = _state.value
        // Only the id sequence is compared, so a list whose items changed just their local paths
        // still counts as the same order.
        val sameOrder = prev.items.map { it.row.id } == items.map { it.row.id }

        if (sameOrder) {
            // Mismo orden: copiar la lista nueva. Si el item activo era PDF en SKIP
            // y ya tiene archivo local, forzar re-prepare sin esperar al siguiente ciclo.
            _state.value = prev.copy(items = items)
            val updated = _state.value
            // The index is taken modulo the size, as playCurrent does, so a stale index still
            // picks a valid item.
            val curItem = updated.items[updated.index % updated.items.size]
            val curPrep = updated.prepared
            val needsPdfUpgrade = curItem.kind == AssetKind.PDF
                && curPrep != null
                && curPrep.mode == RenderMode.SKIP
                && curItem.localFilePath != null
            if (needsPdfUpgrade) {
                // Re-preparar el item activo ahora que tiene archivo local
                timerJob?.cancel()
                launchPlayCurrent()
                return
            }
            // Si ya hay un item preparado, no interrumpir.
            if (prev.isIdle || prev.prepared == null) {
                // Starts playback when idle, or when nothing is prepared and no preparation is
                // running, so a second prepare is not launched over one in flight.
                if (prev.isIdle || (!prev.isIdle && prev.prepared == null && prepareJob?.isActive != true)) {
                    launchPlayCurrent()
                }
            }
            return
        }

        timerJob?.cancel()
        prepareJob?.cancel()
        // A new order restarts from the first item and resets cycleNumber to 1.
        _state.value = PlaybackState(items = items, index = 0, isIdle = false, cycleNumber = 1)
        launchPlayCurrent()
    }

    /** Lanza playCurrent() cancelando cualquier preparación previa en curso. */
    private fun launchPlayCurrent() {
        prepareJob?.cancel()
        prepareJob = scope.launch { playCurrent() }
    }

    fun skipToNext(reason: String? = null) {
        if (reason != null) DiagnosticLog.w("engine", "Skip: $reason")
        timerJob?.cancel()
        // Kept as the timer job, so a pause or a new list cancels this advance as it cancels a
        // timer's.
        timerJob = scope.launch { advance() }
    }

    private suspend fun playCurrent() {
        val snap = _state.value
        if (snap.items.isEmpty()) {
            _state.value = snap.copy(isIdle = true, prepared = null)
            return
        }
        val idx = snap.index % snap.items.size
        var item = snap.items[idx]
        cacheEnsurer?.let { ensure ->
            item = ensure(item)
            // The ensured item is written back only when its local path changed, so later setItems
            // calls see the local file.
            if (item.localFilePath != snap.items[idx].localFilePath) {
                val list = snap.items.toMutableList()
                list[idx] = item
                _state.value = snap.copy(items = list)
            }
        }

        val prepared = runCatching { registry.prepare(item, apiBase) }
            .getOrElse { e ->
                // A cancelled preparation (a pause or a new list) ends here, with no state written.
                if (e is CancellationException) throw e
                DiagnosticLog.e("engine", "Prepare failed", e)
                // A failed prepare becomes a one-second SKIP, so the timer branch below still
                // advances instead of stalling on this item.
                PreparedContent(item, RenderMode.SKIP, durationMs = 1000)
            }

        // Reads _state.value again instead of snap to keep the item list written above.
        _state.value = _state.value.copy(index = idx, prepared = prepared, isIdle = false)
        timerJob?.cancel()

        when (prepared.mode) {
            // Video and web modes start no timer; they advance through onVideoEnded, onVideoError
            // or onWebTimerFinished.
            RenderMode.NATIVE_VIDEO -> { /* onVideoEnded */ }
            RenderMode.WEB_FALLBACK -> { /* web timer triggers advance */ }
            else -> timerJob = scope.launch {
                // Durations below 1000 ms, including zero or negative, are raised to one second so
                // items cannot cycle without pause.
                delay(prepared.durationMs.coerceAtLeast(1000))
                advance()
            }
        }
    }

    /** Llamado al terminar un video nativo. */
    fun onVideoEnded() {
        notifyItemFinished()
        skipToNext()
    }

    /** Llamado al fallar un video nativo. */
    fun onVideoError(msg: String) {
        notifyItemFinished()
        skipToNext(msg)
    }

    private fun notifyItemFinished() {
        val snap = _state.value
        // coerceAtLeast(1) avoids a division by zero on an empty list; getOrNull then yields null
        // and no callback runs.
        snap.items.getOrNull(snap.index % (snap.items.size.coerceAtLeast(1)))
            ?.let { onItemFinished?.invoke(it) }
    }

    /** Llamado cuando termina el temporizador del contenido web. */
    fun onWebTimerFinished() {
        skipToNext()
    }

    /**
     * Si el orden de IDs es igual, actualiza la lista solo cuando el motor está
     * en idle sin contenido preparado. Si el orden difiere, detiene la reproducción
     * y deja el motor en idle con la lista nueva.
     */
    fun updateItemsQuietly(items: List<PlaybackItem>) {
        val snap = _state.value
        if (snap.items.map { it.row.id } == items.map { it.row.id }) {
            if (snap.isIdle && snap.prepared == null) {
                _state.value = snap.copy(items = items)
            }
            return
        }
        timerJob?.cancel()
        prepareJob?.cancel()
        // The old index is kept; when playback resumes, playCurrent reduces it modulo the new
        // size.
        _state.value = snap.copy(items = items, prepared = null, isIdle = true)
    }

    /**
     * Detiene el motor para dejar libre la pantalla al Dashboard.
     * Cancela timers y resetea a estado idle; en resumeFromDashboard() se re-prepara el item actual.
     */
    fun pauseForDashboard() {
        timerJob?.cancel()
        prepareJob?.cancel()
        val snap = _state.value
        _state.value = snap.copy(isIdle = true, prepared = null)
    }

    /**
     * Reanuda la reproducción tras cerrar el Dashboard.
     * Si hay items y el motor está en idle o sin contenido preparado, lanza playCurrent desde el índice guardado.
     */
    fun resumeFromDashboard() {
        val snap = _state.value
        if (snap.items.isNotEmpty() && (snap.isIdle || snap.prepared == null)) {
            launchPlayCurrent()
        }
    }

    private suspend fun advance() {
        val snap = _state.value
        if (snap.items.isEmpty()) return
        var nextIdx = snap.index + 1
        var cycle = snap.cycleNumber
        // Wrapping past the last item starts a new cycle, e.g. with 3 items index 2 goes to 0 and
        // cycleNumber goes up by one.
        if (nextIdx >= snap.items.size) {
            nextIdx = 0
            cycle++
        }
        _state.value = snap.copy(index = nextIdx % snap.items.size, cycleNumber = cycle)
        playCurrent()
    }
}
