/*
 * Renders a weather detail panel with Compose, sizing its text to the space it is given. The class
 * holds the configured font size, the widget JSON, the weather data, the labels and a forecast
 * flag. Its invoke must run inside a BoxWithConstraints, because it reads that box's maximum
 * height to get one scale factor. Every font size is derived from that factor. The panel stacks a
 * top block (label, city, condition emoji, temperature, description) over a bottom block
 * (feels-like, humidity, wind and an optional forecast row), colouring text from the widget JSON.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.util.DashboardLabels
import kotlinx.serialization.json.JsonObject

/**
 * Being private at top level, this class can only be used within this file.
 */
private class WeatherDetailBoxContent(
    private val configuredFontSize: Int,
    private val widget: JsonObject,
    private val wx: DetailWeather,
    private val labels: DashboardLabels,
    private val showForecast: Boolean,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Font sizes scale with the available height, relative to a 260dp reference
        val h = boxScope.maxHeight.value
        // For example, a 390dp box gives 1.5, a 520dp box gives 2.0 clamped down to 1.55, and a
        // 200dp box gives about 0.77 raised to 0.95.
        val scale = (h / 260f).coerceIn(0.95f, 1.55f)
        // For example, a configured size of 20 at scale 1.5 gives a base of 30.
        val baseSp = configuredFontSize * scale
        // Each size is a fixed multiple of the base with a minimum, so small configured sizes stay
        // readable. A base of 20 gives a label of 11.6, which is raised to 14.
        val labelSp = (baseSp * 0.58f).coerceAtLeast(14f)
        val citySp = (baseSp * 0.95f).coerceAtLeast(20f)
        val weatherIconSp = (baseSp * 2.35f).coerceAtLeast(48f)
        // A base of 30 gives 87sp, while a base of 18 gives 52.2, which is raised to 58.
        val tempSp = (baseSp * 2.9f).coerceAtLeast(58f)
        val descSp = (baseSp * 0.72f).coerceAtLeast(17f)
        val detailSp = (baseSp * 0.68f).coerceAtLeast(16f)
        val forecastSp = (baseSp * 0.62f).coerceAtLeast(15f)
        val forecastIconSp = (baseSp * 1.2f).coerceAtLeast(26f)
        // Every coloured text below uses this one colour, with reduced alpha for secondary lines.
        val color = widgetColor(widget)
        // SpaceBetween pins the heading block to the top and the details block to the bottom, and
        // any spare height goes between them.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The label and city stack on the left while the condition emoji is pushed to the
                // right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            labels.weather,
                            color = color.copy(alpha = 0.7f),
                            fontSize = labelSp.sp,
                        )
                        Text(
                            wx.city,
                            color = color,
                            fontSize = citySp.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(
                        wmoEmoji(wx.code),
                        fontSize = weatherIconSp.sp,
                    )
                }
                // Setting lineHeight equal to fontSize stops the large number from adding extra
                // vertical space above and below it.
                Text(
                    "${wx.temp}°",
                    color = color,
                    fontSize = tempSp.sp,
                    lineHeight = tempSp.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Text(
                    wx.description,
                    color = color.copy(alpha = 0.85f),
                    fontSize = descSp.sp,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${labels.feelsShort} ${wx.feels}°",
                        color = color.copy(alpha = 0.9f),
                        fontSize = detailSp.sp,
                    )
                    Text(
                        "${labels.humidityShort} ${wx.humidity}%",
                        color = color.copy(alpha = 0.9f),
                        fontSize = detailSp.sp,
                    )
                    // Unlike the other two values, wind has no label from DashboardLabels and
                    // always shows a fixed km/h unit.
                    Text(
                        "${wx.wind} km/h",
                        color = color.copy(alpha = 0.9f),
                        fontSize = detailSp.sp,
                    )
                }
                // The forecast row is left out both when the flag is off and when the list is
                // empty, so an empty row with its 10dp padding never appears.
                if (showForecast && wx.forecast.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each forecast entry is split by position into a day text, a weather code
                        // and a temperature text. Each entry becomes one centred column, and
                        // SpaceEvenly spreads the columns across the width.
                        for ((date, code, temps) in wx.forecast) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    date,
                                    color = color.copy(alpha = 0.75f),
                                    fontSize = forecastSp.sp,
                                )
                                Text(wmoEmoji(code), fontSize = forecastIconSp.sp)
                                // temps is shown exactly as it arrives, with no degree sign added,
                                // unlike the current temperature.
                                Text(temps, color = color, fontSize = forecastSp.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
    }
}
