/*
 * Decides from weekly power schedule rows whether the TV should be on at a given moment, and lists
 * the upcoming start and end instants. Each row holds a day number where Sunday is 0, plus start
 * and end strings whose first five characters are "HH:mm". The day check, the time check and the
 * boundary dates all use that day numbering, and boundary instants are built in
 * TvPowerScheduleZone's zone.
 */
package com.lanvovia.player.domain

import com.lanvovia.player.data.model.TvPowerScheduleRow
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object TvPowerScheduleResolver {

    /**
     * Zero-padded two-digit hours and minutes make these strings sort in time order, so they can
     * be compared as plain text.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    /** JS (0=domingo … 6=sábado). */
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

    private fun jsDayOfWeek(date: LocalDate): Int =
        when (date.dayOfWeek) {
            DayOfWeek.SUNDAY -> 0
            DayOfWeek.MONDAY -> 1
            DayOfWeek.TUESDAY -> 2
            DayOfWeek.WEDNESDAY -> 3
            DayOfWeek.THURSDAY -> 4
            DayOfWeek.FRIDAY -> 5
            DayOfWeek.SATURDAY -> 6
        }

    fun matches(schedule: TvPowerScheduleRow, now: ZonedDateTime = TvPowerScheduleZone.now()): Boolean {
        if (!schedule.isActive) return false
        if (schedule.dayOfWeek != jsDayOfWeek(now)) return false

        val hhmm = now.format(timeFmt)
        val st = schedule.startTime.take(5)
        val et = schedule.endTime.take(5)

        // If start is not after end, the window stays within one day and both ends count.
        // Otherwise it wraps midnight: with 22:00–02:00, both 23:30 and 01:00 match, but only on
        // the row's own weekday.
        return if (st <= et) {
            hhmm in st..et
        } else {
            hhmm >= st || hhmm <= et
        }
    }

    fun shouldTvBeOn(
        schedules: List<TvPowerScheduleRow>,
        now: ZonedDateTime = TvPowerScheduleZone.now(),
    ): Boolean? {
        val active = schedules.filter { it.isActive }
        // Null means there are no active rows, which differs from false (active rows exist but
        // none match now).
        if (active.isEmpty()) return null
        return active.any { matches(it, now) }
    }

    /**
     * Instantes en que un horario activo empieza o termina en los próximos [horizonDays] días.
     */
    fun upcomingBoundaries(
        schedules: List<TvPowerScheduleRow>,
        now: ZonedDateTime = TvPowerScheduleZone.now(),
        horizonDays: Int = 8,
    ): List<TvPowerBoundaryEvent> {
        val zone = TvPowerScheduleZone.zoneId
        val today = now.toLocalDate()
        val out = mutableListOf<TvPowerBoundaryEvent>()
        for (s in schedules.filter { it.isActive }) {
            // The default of 8 days reaches today's weekday twice. Today's instants are kept even
            // if they are already past.
            for (dayOffset in 0 until horizonDays) {
                val date = today.plusDays(dayOffset.toLong())
                if (s.dayOfWeek != jsDayOfWeek(date)) continue
                val startLocal = LocalTime.parse(s.startTime.take(5))
                val endLocal = LocalTime.parse(s.endTime.take(5))
                val startAt = ZonedDateTime.of(date, startLocal, zone)
                val endAt = ZonedDateTime.of(date, endLocal, zone)
                // Each id joins the date, the row id and the kind, so every occurrence gets its
                // own id.
                out.add(TvPowerBoundaryEvent("$date:${s.id}:START", s.id, TvPowerBoundaryKind.START, startAt))
                out.add(TvPowerBoundaryEvent("$date:${s.id}:END", s.id, TvPowerBoundaryKind.END, endAt))
            }
        }
        return out.sortedBy { it.at }
    }
}
