/*
 * Groups everything one dashboard render needs into a single immutable value.
 */
package com.lanvovia.player.ui

import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.NewsPostRow
import com.lanvovia.player.data.model.WeatherData
import com.lanvovia.player.util.DashboardLabels
import com.lanvovia.player.util.DashboardTheme

/**
 * News and photo positions travel as index and total pairs beside their nullable current items.
 */
internal data class DashboardBlocks(
    val theme: DashboardTheme,
    val labels: DashboardLabels,
    val timeStr: String,
    val dateStr: String,
    val currentNews: NewsPostRow?,
    val currentPhoto: CenterPhotoRow?,
    val newsIdx: Int,
    val newsTotal: Int,
    val photoIdx: Int,
    val photoTotal: Int,
    val weather: WeatherData?,
)
