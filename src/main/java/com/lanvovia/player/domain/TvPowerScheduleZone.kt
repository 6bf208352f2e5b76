package com.lanvovia.player.domain

import com.lanvovia.player.util.SpainTimeZone

import java.time.ZoneId
import java.time.ZonedDateTime

/** Zona horaria usada por la programación de encendido de TV. */
object TvPowerScheduleZone {
    /**
     * Schedule times are read in this zone, not the device's zone.
     */
    val zoneId: ZoneId = SpainTimeZone.zoneId

    fun now(): ZonedDateTime = SpainTimeZone.nowZoned()
}
