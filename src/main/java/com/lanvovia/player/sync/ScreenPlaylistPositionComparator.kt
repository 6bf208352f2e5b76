/*
 * Orders screen playlist rows by ascending position. compareValues puts any null position first,
 * and equal positions compare as 0.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.data.model.ScreenPlaylistRow

import kotlin.comparisons.compareValues

private class ScreenPlaylistPositionComparator : Comparator<ScreenPlaylistRow> {
  override fun compare(a: ScreenPlaylistRow, b: ScreenPlaylistRow): Int =
    compareValues(a.position, b.position)
}
