/*
 * Orders schedule rows by ascending id. compareValues puts any null id before non-null ones.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.model.ScheduleRow

import kotlin.comparisons.compareValues

private class ScheduleRowIdComparator : Comparator<ScheduleRow> {
  override fun compare(a: ScheduleRow, b: ScheduleRow): Int = compareValues(a.id, b.id)
}
