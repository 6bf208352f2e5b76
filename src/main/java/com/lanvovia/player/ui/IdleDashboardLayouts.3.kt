package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Sidebar of the idle dashboard: a clock and weather column beside a news and photos column.
@Composable
private fun SidebarBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // Weights 0.32 and 0.68 sum to 1, so the columns share the width left after the gap, about one
    // third to two thirds.
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
        // Left column: clock + weather
        Column(modifier = Modifier.weight(0.32f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // Weights 1 and 1.2 give the clock 1/2.2, about 45% of the height after the gap, and
            // weather about 55%.
            ClockCard(blocks, modifier = Modifier.weight(1f).fillMaxWidth())
            WeatherCard(blocks, modifier = Modifier.weight(1.2f).fillMaxWidth())
        }
        // Right column: news + photos
        Column(modifier = Modifier.weight(0.68f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // Mirrors the left column: news takes the larger 1.2 share (about 55%), photos about
            // 45%.
            NewsCard(blocks, modifier = Modifier.weight(1.2f).fillMaxWidth())
            PhotosCard(blocks, modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}
