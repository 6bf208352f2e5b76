package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ClockCard(
    blocks: DashboardBlocks,
    modifier: Modifier,
    compact: Boolean = false,
) {
    ThemedCard(blocks.theme.colors, modifier) {
        Text(blocks.labels.time, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
        // Monospace keeps every digit the same width, so the time doesn't shift as it changes.
        Text(
            blocks.timeStr,
            color = blocks.theme.colors.textPrimary,
            fontSize = if (compact) 40.sp else 56.sp,
            fontFamily = FontFamily.Monospace,
        )
        // Compact mode drops the date to fit the shorter strip.
        if (!compact) Text(blocks.dateStr, color = blocks.theme.colors.textMuted, fontSize = 14.sp)
    }
}

//时钟、天气和新闻卡片排成一行，下方为图片卡片
@Composable
private fun StripBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    //条带高度 = 总高度 * 0.32，但至少110dp
    val stripH = (maxHeight * 0.32F).coerceAtLeast(110.dp)
    // 剩余高度 = 总高度 - 条带高度 - 间隔，但至少140dp
    val bottomH = (maxHeight - stripH - gap).coerceAtLeast(140.dp)
    // The gap placed here between the strip and the photos is the same gap subtracted from
    // bottomH. With maxHeight 600dp and gap 16dp: stripH is 192dp and bottomH is 392dp.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap)) { //列
        //第一行
        Row(
            modifier = Modifier.height(stripH).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            ClockCard(blocks, Modifier.weight(1f).fillMaxSize(), compact = true)
            WeatherCard(blocks, Modifier.weight(1f).fillMaxSize(), compact = true)
            // Weights 1:1:1.4 give the news card 1.4/3.4 (about 41%) of the row width left after
            // the two gaps.
            NewsCard(blocks, Modifier.weight(1.4f).fillMaxSize(), compact = true)
        }
        //第二行
        PhotosCard(blocks, Modifier.height(bottomH).fillMaxWidth())
    }
}
