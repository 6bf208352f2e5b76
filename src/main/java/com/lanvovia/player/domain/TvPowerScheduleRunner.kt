/*
 * Switches the TV on and off at schedule slot boundaries, reckoned in the schedule's own time
 * zone, with one coroutine loop. restart cancels any running loop, logs the device zone against
 * the schedule zone and the next event, then launches runLoop. stop cancels the loop and clears
 * the handled set. On each pass the loop recomputes the boundaries, marks those more than 30
 * minutes old as handled, waits for the next unhandled boundary, calls onStart or onEnd, records
 * its key and then calls onVerify. Only stop clears handled, so a restart keeps the keys already
 * fired.
 */
package com.lanvovia.player.domain

import com.lanvovia.player.data.model.TvPowerScheduleRow
import com.lanvovia.player.util.DiagnosticLog

import java.time.Duration
import java.time.ZonedDateTime

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Activa/desactiva TV en los límites de tramo usando un [Job] (un único temporizador).
 * Al cancelar el Job o reiniciar con nuevas filas, el temporizador anterior muere.
 */
class TvPowerScheduleRunner(
    private val scope: CoroutineScope,
    private val onStart: suspend () -> Unit,
    private val onEnd: suspend () -> Unit,
    private val onVerify: suspend () -> Unit,
) {
    private var job: Job? = null
    /**
     * Keys of boundaries already fired or skipped. The next pass checks this set, so a boundary
     * still inside the grace window is not fired twice.
     */
    private val handled = mutableSetOf<String>()

    fun stop() {
        job?.cancel()
        job = null
        handled.clear()
    }

    fun restart(schedules: List<TvPowerScheduleRow>, enabled: Boolean) {
        job?.cancel()
        job = null
        // If scheduling is disabled or no row is active, no loop is left running.
        if (!enabled || schedules.none { it.isActive }) return
        val madridNow = TvPowerScheduleZone.now()
        val deviceNow = ZonedDateTime.now()
        DiagnosticLog.i("tvsched", "restart device=${deviceNow.toLocalDateTime()} (${deviceNow.zone}) madrid=$madridNow")
        if (deviceNow.zone != TvPowerScheduleZone.zoneId) {
            DiagnosticLog.w("tvsched", "programación usa ${TvPowerScheduleZone.zoneId}; Android en ${deviceNow.zone}")
        }
        val upcoming = TvPowerScheduleResolver.upcomingBoundaries(schedules, madridNow)
        // Used only for logging. It takes the first boundary that is in the future or at most 30
        // minutes old, and ignores handled.
        upcoming.firstOrNull { it.at.isAfter(madridNow) || Duration.between(it.at, madridNow).toMillis() <= GRACE_MS }
            ?.let { next ->
                DiagnosticLog.i("tvsched", "próximo evento ${next.kind} ${next.key} at ${next.at}")
            }
        job = scope.launch {
            runLoop(schedules)
        }
    }

    private suspend fun runLoop(schedules: List<TvPowerScheduleRow>) {
        while (coroutineContext.isActive) {
            val madridNow = TvPowerScheduleZone.now()
            val upcoming = TvPowerScheduleResolver.upcomingBoundaries(schedules, madridNow)
            // Omitir límites pasados más allá del margen de gracia
            for (b in upcoming) {
                // The scan stops at the first boundary not yet reached, so only past boundaries
                // are examined.
                if (b.at.isAfter(madridNow)) break
                val ageMs = Duration.between(b.at, madridNow).toMillis()
                // Example: a boundary at 10:00 seen at 10:45 has ageMs 2,700,000, which is above
                // 1,800,000, so it is skipped without firing. Seen at 10:20, it would still fire.
                if (ageMs > GRACE_MS && b.key !in handled) {
                    handled.add(b.key)
                    DiagnosticLog.i("tvsched", "skip past boundary ${b.key} ageMs=$ageMs")
                }
            }
            val next = upcoming.firstOrNull { it.key !in handled && (it.at.isAfter(madridNow) || Duration.between(it.at, madridNow).toMillis() <= GRACE_MS) }
            if (next == null) {
                // With nothing pending, the loop checks again every minute.
                delay(IDLE_RECHECK_MS)
                continue
            }
            // A boundary inside the grace window gives a negative duration. It is clamped to 0 so
            // the boundary fires at once.
            val waitMs = Duration.between(madridNow, next.at).toMillis().coerceAtLeast(0)
            if (waitMs > 0) {
                DiagnosticLog.i("tvsched", "wait ${waitMs}ms until ${next.kind} ${next.key}")
                delay(waitMs)
            }
            when (next.kind) {
                TvPowerBoundaryKind.START -> {
                    DiagnosticLog.i("tvsched", "slot START ${next.key} at ${TvPowerScheduleZone.now()}")
                    onStart()
                }
                TvPowerBoundaryKind.END -> {
                    DiagnosticLog.i("tvsched", "slot END ${next.key} at ${TvPowerScheduleZone.now()}")
                    onEnd()
                }
            }
            handled.add(next.key)
            // A failure in onVerify is logged and the loop keeps running.
            runCatching { onVerify() }.onFailure {
                DiagnosticLog.w("tvsched", "verify after boundary failed", it)
            }
        }
    }

    companion object {
        private const val GRACE_MS = 30 * 60 * 1000L
        private const val IDLE_RECHECK_MS = 60_000L
    }
}
