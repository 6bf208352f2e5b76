/*
 * Loads and shows a detailed weather card for one dashboard widget. The composable reads the city,
 * the coordinates, the forecast toggle and the font size from the widget JSON. A LaunchedEffect
 * then calls loadDetailWeather, which runs on the IO dispatcher. That function geocodes the city
 * when coordinates are missing, fetches current and daily values from the service at
 * MediaUrls.openMeteoBase, and packs them into DetailWeather. The frame shows a placeholder, an
 * unavailable message or the full card, depending on the data and failed states. wmoEmoji turns a
 * weather code into the icon used by both the main reading and the forecast rows.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.util.CityDisplayNames
import com.lanvovia.player.util.DashboardStrings
import com.lanvovia.player.util.PlayerLocale

import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import org.json.JSONArray
import org.json.JSONObject

/**
 * Numeric fields are already whole numbers. Each forecast triple holds a short weekday label, a
 * weather code and a preformatted "max° / min°" string.
 */
internal data class DetailWeather(
    val city: String,
    val temp: Int,
    val feels: Int,
    val humidity: Int,
    val wind: Int,
    val code: Int,
    val description: String,
    val forecast: List<Triple<String, Int, String>>,
)

@Composable
fun WeatherDetailWidgetView(widget: JsonObject, env: CreationRenderEnv = CreationRenderEnv()) {
    /**
     * Together with failed this gives three states: null and not failed means loading, null and
     * failed means unavailable, and non-null means the card is drawn.
     */
    var data by remember { mutableStateOf<DetailWeather?>(null) }
    var failed by remember { mutableStateOf(false) }
    /**
     * A missing or blank city becomes "Madrid", so the loader always has a name to geocode.
     */
    val city = widget["city"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifBlank { "Madrid" }
    /**
     * The forecast is on unless the value is exactly the text "false". A missing key or any other
     * value keeps it on.
     */
    val showForecast = widget["showForecast"]?.jsonPrimitive?.contentOrNull != "false"
    /**
     * Values that do not parse become null. If either coordinate is null, the loader falls back to
     * geocoding the city name.
     */
    val lat = widget["latitude"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
    val lon = widget["longitude"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
    val muted = Color(0xFF94A3B8)
    /**
     * Only an integer value is taken. Anything else, or no key, gives 28.
     */
    val baseSize = widget["fontSize"]?.jsonPrimitive?.intOrNull ?: 28
    val labels = remember(env.locale) { DashboardStrings.labels(env.locale) }
    /**
     * Any change in these keys cancels the running load and starts a new one.
     */
    LaunchedEffect(city, lat, lon, showForecast, env.locale) {
        // Clearing both states first shows the placeholder instead of the previous city's data
        // while the new load runs.
        failed = false
        data = null
        try {
            data = loadDetailWeather(city, lat, lon, showForecast, env.locale)
            // Null means the city search found nothing or the response had no "current" object.
            if (data == null) failed = true
        } catch (e: CancellationException) {
            // A load cancelled by a newer one leaves the flag to the newer one.
            throw e
        } catch (_: Throwable) {
            // Network and JSON parsing errors end up here and show the unavailable text.
            failed = true
        }
    }
    WidgetFrame(widget) {
        val wx = data
        when {
            wx == null && !failed ->
                Text("…", color = widgetColor(widget), modifier = Modifier.align(Alignment.Center))
            wx == null ->
                Text(
                    labels.weatherUnavailable,
                    color = muted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center),
                )
            else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                val accent = widgetColor(widget)
                // Only a box taller than it is wide is scaled. Square and landscape boxes keep the
                // scale at 1.
                val portraitSide = maxHeight > maxWidth
                val portraitScale = if (portraitSide) {
                    // Example: a 300×400 dp box gives min(0.714, 1.25, 1) ≈ 0.714. The cap of 1
                    // means the content never grows past its base size.
                    minOf(maxWidth / 420.dp, maxHeight / 320.dp, 1f)
                } else {
                    1f
                }
                // With the default 28 and a scale of 0.714, the temperature is drawn at about 20
                // sp.
                val tempSizeSp = (baseSize.toFloat() * portraitScale).sp
                val smallSizeSp = (14f * portraitScale).sp
                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(12.dp * portraitScale),
                    horizontalArrangement = Arrangement.spacedBy(12.dp * portraitScale),
                    verticalAlignment = if (portraitSide) Alignment.CenterVertically else Alignment.Top,
                ) {
                // The current-conditions column stays between 100 and 180 dp, times the scale, and
                // leaves the rest of the row to the forecast.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.widthIn(min = 100.dp * portraitScale, max = 180.dp * portraitScale),
                ) {
                    Text(
                        wx.city,
                        color = muted,
                        fontSize = smallSizeSp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                    Text(
                        "${wmoEmoji(wx.code)} ${wx.temp}°",
                        color = accent,
                        fontSize = tempSizeSp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        wx.description,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = smallSizeSp,
                        textAlign = TextAlign.Center,
                    )
                    Text(labels.feelsLike(wx.feels), color = muted, fontSize = smallSizeSp)
                    Text(labels.humidityWind(wx.humidity, wx.wind), color = muted, fontSize = smallSizeSp)
                }
                // When no forecast rows were built, the column is omitted and the current
                // conditions stand alone.
                if (showForecast && wx.forecast.isNotEmpty()) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        wx.forecast.forEach { (day, code, range) ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(Color.White.copy(alpha = 0.04f))
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The fixed 36 dp day label keeps the icons lined up from row to
                                // row. This width does not scale.
                                Text(day, color = Color.White, fontSize = (13f * portraitScale).sp, modifier = Modifier.width(36.dp))
                                Text(wmoEmoji(code), fontSize = (16f * portraitScale).sp)
                                Text(range, color = Color.White, fontSize = (13f * portraitScale).sp)
                            }
                        }
                    }
                }
                }
            }
        }
    }
}

/**
 * Blocking URL reads run on the IO dispatcher. A missing city or missing current data gives null,
 * while I/O and parse exceptions go to the caller.
 */
private suspend fun loadDetailWeather(
    city: String,
    lat: Double?,
    lon: Double?,
    showForecast: Boolean,
    locale: PlayerLocale,
): DetailWeather? = withContext(Dispatchers.IO) {
    var la = lat
    var lo = lon
    var name = city
    // Geocoding takes only the top match (count=1), and the requested city string stays as the
    // display name.
    if (la == null || lo == null) {
        val geoUrl = "${MediaUrls.openMeteoBase.trimEnd('/')}/v1/search?name=${URLEncoder.encode(city, "UTF-8")}&count=1&language=es"
        val geoJson = JSONObject(URL(geoUrl).readText())
        val results = geoJson.optJSONArray("results") ?: return@withContext null
        if (results.length() == 0) return@withContext null
        val first = results.getJSONObject(0)
        la = first.optDouble("latitude")
        lo = first.optDouble("longitude")
        name = city
    }
    // Asking for 4 days yields today plus the three days the loop reads. With the forecast hidden,
    // 1 day is fetched and the daily block is ignored.
    val days = if (showForecast) 4 else 1
    val wxUrl = "${MediaUrls.openMeteoBase.trimEnd('/')}/v1/forecast?latitude=$la&longitude=$lo&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m&daily=weather_code,temperature_2m_max,temperature_2m_min&forecast_days=$days&timezone=auto"
    val wx = JSONObject(URL(wxUrl).readText())
    val current = wx.optJSONObject("current") ?: return@withContext null
    // toInt truncates toward zero, so 21.7 becomes 21 and -3.6 becomes -3. A missing field reads
    // as 0.
    val temp = current.optDouble("temperature_2m", 0.0).toInt()
    val feels = current.optDouble("apparent_temperature", 0.0).toInt()
    val humidity = current.optInt("relative_humidity_2m", 0)
    val wind = current.optDouble("wind_speed_10m", 0.0).toInt()
    val code = current.optInt("weather_code", 0)
    val forecast = buildList {
        if (showForecast) {
            // Missing daily arrays are swapped for empty ones, so the loop runs zero times and the
            // forecast list stays empty.
            val daily = wx.optJSONObject("daily") ?: JSONObject()
            val times = daily.optJSONArray("time") ?: JSONArray()
            val codes = daily.optJSONArray("weather_code") ?: JSONArray()
            val maxs = daily.optJSONArray("temperature_2m_max") ?: JSONArray()
            val mins = daily.optJSONArray("temperature_2m_min") ?: JSONArray()
            // Index 0 is today, which the current conditions already cover.
            for (i in 1 until minOf(times.length(), 4)) {
                val iso = times.optString(i, "")
                // A blank date skips that day, leaving fewer than three rows.
                if (iso.isBlank()) continue
                add(
                    Triple(
                        DashboardStrings.weekdayShort(iso, locale),
                        codes.optInt(i, 0),
                        "${maxs.optDouble(i, 0.0).toInt()}° / ${mins.optDouble(i, 0.0).toInt()}°",
                    ),
                )
            }
        }
    }
    DetailWeather(
        city = CityDisplayNames.normalize(name, locale),
        temp = temp,
        feels = feels,
        humidity = humidity,
        wind = wind,
        code = code,
        description = DashboardStrings.wmoDescription(code, locale),
        forecast = forecast,
    )
}

/**
 * Codes outside the listed values and ranges, such as 4, 50, 90 or anything above 99, get the
 * thermometer icon.
 */
internal fun wmoEmoji(code: Int): String = when {
    code == 0 -> "☀️"
    code == 1 -> "🌤️"
    code == 2 -> "⛅"
    code == 3 -> "☁️"
    code in 45..48 -> "🌫️"
    code in 51..67 -> "🌧️"
    code in 71..86 -> "🌨️"
    code in 95..99 -> "⛈️"
    else -> "🌡️"
}
