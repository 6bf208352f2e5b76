package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.data.model.WeatherData

// Weather card of the idle dashboard: city header with icon, current conditions and,
// unless compact, a row of feels-like / humidity / wind stats.
@Composable
private fun WeatherCard(blocks: DashboardBlocks, modifier: Modifier, compact: Boolean = false) {
    ThemedCard(blocks.theme.colors, modifier, weather = true) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                Text(blocks.labels.weather, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
                // The header shows a fixed city until weather data arrives, so it never renders
                // empty.
                Text(blocks.weather?.city ?: "A Coruña", color = blocks.theme.colors.textPrimary.copy(alpha = 0.85f), fontSize = 14.sp)
            }
            Icon(Icons.Default.WbSunny, contentDescription = null, tint = blocks.theme.colors.accent, modifier = Modifier.size(if (compact) 24.dp else 32.dp))
        }
        // Copying into a local lets the single null check cover every read of temp, desc and the
        // stats below.
        val weather = blocks.weather
        if (weather != null) {
            // Monospace keeps digit widths fixed, so the temperature doesn't shift horizontally as
            // the value changes.
            Text("${weather.temp}°", color = blocks.theme.colors.textPrimary, fontSize = if (compact) 32.sp else 40.sp, fontFamily = FontFamily.Monospace)
            Text(weather.desc, color = blocks.theme.colors.textMuted, fontSize = 13.sp)
            if (!compact) {
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Equal weights split the row into three columns of the same width, whatever
                    // each label's length.
                    WeatherStat(blocks.theme.colors, blocks.labels.feels, "${weather.feels}°", Modifier.weight(1f))
                    WeatherStat(blocks.theme.colors, blocks.labels.humidity, "${weather.humidity}%", Modifier.weight(1f))
                    WeatherStat(blocks.theme.colors, blocks.labels.wind, "${weather.wind} km/h", Modifier.weight(1f))
                }
            }
        } else {
            // While weather is null, only this loading label appears; no temperature or stats are
            // drawn.
            Text(blocks.labels.loadingWeather, color = blocks.theme.colors.textMuted, modifier = Modifier.padding(top = 16.dp))
        }
    }
}
