/*
 * Pairs a schedule id and key with a START or END boundary time.
 */
package com.lanvovia.player.domain

import java.time.ZonedDateTime

data class TvPowerBoundaryEvent(
    val key: String,
    val scheduleId: String,
    val kind: TvPowerBoundaryKind,
    val at: ZonedDateTime,
)
