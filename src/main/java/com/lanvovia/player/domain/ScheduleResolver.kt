/*
 * Decides which schedule rows apply now in the Spain time zone and which playlist plays. matches
 * rejects a row on the first failed check, in this order: active flag, weekday, date range, time
 * window. activePlaylistIds runs matches over every row at the current time and keeps the
 * highest-priority match, or falls back to the defaults.
 */
package com.lanvovia.player.domain

import com.lanvovia.player.data.model.ScheduleRow
import com.lanvovia.player.util.SpainTimeZone
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object ScheduleResolver {
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    /** `day_of_week` alineado con JS: 0=domingo … 6=sábado. */
    private fun jsDayOfWeek(now: ZonedDateTime): Int =
        when (now.dayOfWeek) {
            DayOfWeek.SUNDAY -> 0
            DayOfWeek.MONDAY -> 1
            DayOfWeek.TUESDAY -> 2
            DayOfWeek.WEDNESDAY -> 3
            DayOfWeek.THURSDAY -> 4
            DayOfWeek.FRIDAY -> 5
            DayOfWeek.SATURDAY -> 6
        }

    fun matches(
        schedule: ScheduleRow,
        now: ZonedDateTime = SpainTimeZone.nowZoned(),
    ): Boolean {
        if (!schedule.isActive) return false
        schedule.dayOfWeek?.let { dow ->
            if (dow != jsDayOfWeek(now)) return false
        }
        // Date bounds are inclusive and are checked against the zone's current date, not the
        // passed now. LocalDate.parse expects ISO yyyy-MM-dd and throws on anything else.
        val today = SpainTimeZone.today()
        schedule.startDate?.let { sd ->
            if (today.isBefore(LocalDate.parse(sd))) return false
        }
        schedule.endDate?.let { ed ->
            if (today.isAfter(LocalDate.parse(ed))) return false
        }
        val hhmm = now.format(timeFmt)
        // Seconds are dropped, so "08:30:00" becomes "08:30". Zero-padded HH:mm strings compare in
        // time order and both ends are inclusive, so a 22:00–06:00 window matches 23:15 but not
        // 12:00.
        val st = schedule.startTime.take(5)
        val et = schedule.endTime.take(5)
        // Si la franja cruza la medianoche (inicio > fin), basta con cumplir uno de los dos extremos.
        return if (st <= et) {
            hhmm >= st && hhmm <= et
        } else {
            hhmm >= st || hhmm <= et
        }
    }

    fun activePlaylistIds(
        schedules: List<ScheduleRow>,
        defaultPlaylistIds: List<String>,
    ): List<String> {
        // The stable sort keeps input order among equal priorities.
        val candidate =
            schedules
                .filter { matches(it) }
                .sortedByDescending { it.priority }
                .firstOrNull()
                ?.playlistId
        return if (candidate != null) {
            listOf(candidate)
        } else {
            defaultPlaylistIds
        }
    }
}
