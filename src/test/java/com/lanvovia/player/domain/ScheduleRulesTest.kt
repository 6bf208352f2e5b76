/*
 * Tests the schedule rules as plain functions. ScheduleResolver picks playlists by day, time
 * window, date range, active flag and priority. TvPowerScheduleResolver decides whether the TV
 * should be on and lists the coming start and end times. Each case is built relative to 10:00 on
 * the current Madrid date, so the results do not depend on when the tests run.
 */
package com.lanvovia.player.domain

import com.lanvovia.player.data.model.ScheduleRow
import com.lanvovia.player.data.model.TvPowerScheduleRow
import com.lanvovia.player.util.SpainTimeZone
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleRulesTest {
    // 10:00 today in Madrid; day numbers follow JS (0 = Sunday).
    private val now = SpainTimeZone.nowZoned().with(LocalTime.of(10, 0))
    /**
     * java.time numbers Monday 1 through Sunday 7, and % 7 turns Sunday's 7 into 0 while Monday to
     * Saturday stay 1 to 6.
     */
    private val today = now.dayOfWeek.value % 7
    private val date = now.toLocalDate()

    /**
     * Defaults to any day, no date range, priority 0 and active. The schedule id is "s-" plus the
     * playlist id.
     */
    private fun row(start: String, end: String, day: Int? = null, from: String? = null, to: String? = null, priority: Int = 0, active: Boolean = true, playlist: String = "p") =
        ScheduleRow("s-$playlist", playlist, day, start, end, from, to, priority, active)

    @Test
    fun playlistScheduleMatchesDayWindowDatesAndPriority() {
        fun m(s: ScheduleRow) = ScheduleResolver.matches(s, now)
        // Today matches, tomorrow does not, and a null day matches any day.
        assertEquals(listOf(true, false, true), listOf(today, (today + 1) % 7, null).map { m(row("09:00", "11:00", day = it)) })
        // Both ends are inclusive at minute precision; a window past midnight matches either side.
        assertEquals(
            listOf(true, true, false, true, false),
            listOf("10:00:00" to "12:00", "08:00" to "10:00:59", "10:01" to "12:00", "22:00" to "10:00", "22:00" to "09:59").map { m(row(it.first, it.second)) },
        )
        // Both date bounds are inclusive: a range of today alone matches, while a range starting
        // tomorrow or ending yesterday does not.
        assertEquals(
            listOf(true, false, false),
            listOf(date to date, date.plusDays(1) to null, null to date.minusDays(1)).map { (f, t) -> m(row("00:00", "23:59", from = f?.toString(), to = t?.toString())) },
        )
        assertEquals(false, m(row("00:00", "23:59", active = false)))

        val allDay = listOf(row("00:00", "23:59", priority = 1, playlist = "low"), row("00:00", "23:59", priority = 5, playlist = "high"))
        // When both all-day rows match, only the priority 5 playlist is returned. With none
        // active, the given defaults d1 and d2 come back unchanged.
        assertEquals(listOf("high"), ScheduleResolver.activePlaylistIds(allDay, listOf("d1", "d2")))
        assertEquals(listOf("d1", "d2"), ScheduleResolver.activePlaylistIds(allDay.map { it.copy(isActive = false) }, listOf("d1", "d2")))
    }

    @Test
    fun tvPowerScheduleTellsOnOffAndNextBoundaries() {
        // The start and end times are given both with and without seconds.
        val on = TvPowerScheduleRow("on", today, "09:00:00", "11:00:00")
        val later = TvPowerScheduleRow("later", today, "12:00", "13:00")
        assertEquals(listOf(true, false, false), listOf(on, later, on.copy(dayOfWeek = (today + 1) % 7)).map { TvPowerScheduleResolver.matches(it, now) })
        // A list with only an inactive row gives null. A list of only non-matching rows gives
        // false. Any matching row gives true, whatever its place in the list.
        assertEquals(listOf(null, false, true), listOf(listOf(on.copy(isActive = false)), listOf(later), listOf(later, on)).map { TvPowerScheduleResolver.shouldTvBeOn(it, now) })

        // Today's and next week's start and end, in time order.
        val events = TvPowerScheduleResolver.upcomingBoundaries(listOf(later), now)
        assertEquals(
            listOf("$date:later:START", "$date:later:END", "${date.plusDays(7)}:later:START", "${date.plusDays(7)}:later:END"),
            events.map { it.key },
        )
        // The first boundary is 12:00 today in the same zone as now.
        assertEquals(now.with(LocalTime.of(12, 0)), events.first().at)
    }
}
