package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
private fun ClassicLightBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // One gap sits between the rows, so it is removed before the 38/62 split: 400dp with a 16dp
    // gap gives 145.92dp and 238.08dp. The minimums take precedence, so on short heights the rows
    // can total more than maxHeight.
    val topRowH = ((maxHeight - gap) * 0.38f).coerceAtLeast(120.dp)
    val bottomRowH = ((maxHeight - gap) * 0.62f).coerceAtLeast(160.dp)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        Row(
            Modifier
                .height(topRowH)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Both rows use the same 2:1 weights, so their left and right cards line up.
            ClockCard(blocks, Modifier.weight(2f).fillMaxSize())
            WeatherCard(blocks, Modifier.weight(1f).fillMaxSize())
        }
        Row(
            Modifier
                .height(bottomRowH)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            NewsCard(blocks, Modifier.weight(2f).fillMaxSize())
            PhotosCard(blocks, Modifier.weight(1f).fillMaxSize())
        }
    }
}
