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
import kotlin.ranges.coerceAtLeast

// ─── Hero: hora grande + tiempo + noticias ───────────────────────
@Composable
private fun HeroBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // Two gaps, since the Column's spacedBy puts one between each of its three rows. Example:
    // maxHeight 800dp, gap 16dp gives hero 224, middle 244.8 and bottom 299.2, filling 800
    // exactly. Each floor applies on its own, so with gap 16 the rows need more than maxHeight
    // below 372dp.
    val heroH = (maxHeight * 0.28f).coerceAtLeast(100.dp)
    val midH  = ((maxHeight - heroH - gap * 2) * 0.45f).coerceAtLeast(120.dp)
    // Takes what hero and middle leave, so the rows add up to maxHeight unless a floor applies.
    val bottomH = (maxHeight - heroH - gap * 2 - midH).coerceAtLeast(120.dp)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start
    ) {
        // Fila superior: reloj grande
        ThemedCard(
            colors = blocks.theme.colors,
            modifier = Modifier.fillMaxWidth().height(heroH),
            center = true
        ) {
            Text(
                blocks.labels.time,
                color = blocks.theme.colors.textMuted,
                fontSize = 12.sp
            )
            Text(
                blocks.timeStr,
                color = blocks.theme.colors.textPrimary,
                fontFamily = FontFamily.Monospace,
                fontSize = 72.sp
            )
            Text(
                blocks.dateStr,
                color = blocks.theme.colors.textMuted,
                fontSize = 16.sp
            )
        }
        // Fila central: tiempo 1/3 + noticias 2/3
        Row(
            modifier = Modifier.fillMaxWidth().height(midH),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(gap)
        ) {
            // Weights 1:2 split the width left after the gap, so weather gets a third and news two
            // thirds.
            WeatherCard(blocks, Modifier.weight(1f).fillMaxSize())
            NewsCard(blocks, Modifier.weight(2f).fillMaxSize(), compact = true)
        }
        PhotosCard(blocks, Modifier.fillMaxWidth().height(bottomH))
    }
}
