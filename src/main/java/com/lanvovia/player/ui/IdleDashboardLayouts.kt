package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvovia.player.util.DashboardLayout
import kotlin.ranges.coerceAtLeast

@Composable
fun ColumnScope.DashboardThemedBody(blocks: DashboardBlocks, portrait: Boolean = false) {
    // weight(1f) gives this body the column height its siblings leave, and maxHeight inside is
    // measured after the padding.
    BoxWithConstraints(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(if (portrait) 12.dp else 16.dp),
    ) {
        val gap = if (portrait) 10.dp else 16.dp
        // Portrait always uses the stacked layout and ignores the theme's layout.
        if (portrait) {
            PortraitBody(blocks, maxHeight, gap)
        } else {
            when (blocks.theme.layout) {
                DashboardLayout.CLASSIC, DashboardLayout.LIGHT -> ClassicLightBody(blocks, maxHeight, gap)
                DashboardLayout.SIDEBAR -> SidebarBody(blocks, maxHeight, gap)
                DashboardLayout.HERO -> HeroBody(blocks, maxHeight, gap)
                DashboardLayout.STRIP -> StripBody(blocks, maxHeight, gap)
            }
        }
    }
}

@Composable
private fun PortraitBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // Each fixed card takes a share of the height with a minimum; photos fill the rest.
    val clockH = (maxHeight * 0.15f).coerceAtLeast(72.dp)
    val weatherH = (maxHeight * 0.13f).coerceAtLeast(68.dp)
    val newsH = (maxHeight * 0.24f).coerceAtLeast(96.dp)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        ClockCard(blocks, Modifier.height(clockH).fillMaxWidth(), compact = true)
        WeatherCard(blocks, Modifier.height(weatherH).fillMaxWidth(), compact = true)
        NewsCard(blocks, Modifier.height(newsH).fillMaxWidth(), compact = true)
        // Photos get whatever height remains after the three cards and three gaps. At a maxHeight
        // of 800dp that is 800 − 416 − 30 = 354dp. If the card minimums fill the height, photos
        // get none.
        PhotosCard(blocks, Modifier.weight(1f).fillMaxWidth())
    }
}
