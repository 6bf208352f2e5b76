/*
 * Gives the current time, date and date formatters in Europe/Madrid time, whatever time zone the
 * device itself is set to.
 */
package com.lanvovia.player.util

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone

/** Time helpers fixed to Madrid local time. */
object SpainTimeZone {

    val zoneId: ZoneId = ZoneId.of("Europe/Madrid")

    /**
     * A java.util.TimeZone form of zoneId, needed because SimpleDateFormat only accepts the older
     * TimeZone type.
     */
    private val legacyTz = TimeZone.getTimeZone(zoneId)

    fun nowZoned(): ZonedDateTime = ZonedDateTime.now(zoneId)

    fun nowLocal(): LocalDateTime = LocalDateTime.now(zoneId)

    fun today(): LocalDate = LocalDate.now(zoneId)

    /** Date/time formatter that always uses Madrid time. */
    fun simpleDateFormat(pattern: String, locale: Locale = Locale.getDefault()): SimpleDateFormat =
        SimpleDateFormat(pattern, locale).apply { timeZone = legacyTz }
}
