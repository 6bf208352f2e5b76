package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.util.DashboardThemeColors

// Rounded card; the weather variant fills with the theme's weather gradient, others with the plain card colour.
@Composable
private fun ThemedCard(
    colors: DashboardThemeColors,
    modifier: Modifier,
    weather: Boolean = false,
    center: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val bg = if (weather) {
        Brush.linearGradient(colors.cardWeatherColors)
    } else {
        // Same colour at both stops yields a solid fill as a Brush, so both branches share one
        // type; linearGradient rejects fewer than two colours.
        Brush.linearGradient(listOf(colors.cardBg, colors.cardBg))
    }
    // One flag centres content on both axes; otherwise it sits top-start.
    val horizontal = if (center) Alignment.CenterHorizontally else Alignment.Start
    val vertical = if (center) Arrangement.Center else Arrangement.Top

    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after so it sits inside the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(20.dp),
        verticalArrangement = vertical,
        horizontalAlignment = horizontal,
        content = content,
    )
}

/**
 * Small icon, label and value tile drawn inside a weather card.
 */
@Composable
private fun WeatherStat(
    colors: DashboardThemeColors,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.cardBg.copy(alpha = 0.65f))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.Cloud,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.accent,
        )
        Text(
            text = label,
            color = colors.textMuted,
            fontSize = 10.sp,
        )
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 12.sp,
        )
    }
}
