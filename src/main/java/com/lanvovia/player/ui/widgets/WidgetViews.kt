/*
 * Renders dashboard widgets from JSON settings objects. Each view reads its options with fallback
 * defaults and draws inside WidgetFrame, coloured by widgetColor. The clock, bulletin, news and
 * RSS views keep remembered state that LaunchedEffect loops update, either by ticking the time or
 * by rotating an index through a list. The weather, news and RSS views fetch data in effects keyed
 * on their inputs and wrap the work in runCatching, so a failed fetch leaves the text already on
 * screen. Weather and RSS replies are scanned as raw text with regular expressions, and the
 * blocking fetch helpers at the end are called on Dispatchers.IO.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.NewsPostRow
import com.lanvovia.player.ui.CenterPhotoMediaView
import com.lanvovia.player.util.CityDisplayNames
import com.lanvovia.player.util.DashboardStrings
import com.lanvovia.player.util.SpainTimeZone
import java.net.URL
import java.net.URLEncoder
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun TextWidgetView(widget: JsonObject) {
    // Missing or null text renders as an empty string, and the font size falls back to 24 sp.
    val text = widget["text"]?.jsonPrimitive?.contentOrNull ?: ""
    val color = widgetColor(widget)
    val size = (widget["fontSize"]?.jsonPrimitive?.intOrNull ?: 24).sp
    WidgetFrame(widget, contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = size, textAlign = TextAlign.Center)
    }
}

@Composable
fun ClockWidgetView(widget: JsonObject, env: CreationRenderEnv = CreationRenderEnv()) {
    val now = remember { mutableStateOf(SpainTimeZone.nowLocal()) }
    // The effect is keyed on Unit, so it starts once when the view enters composition and is
    // cancelled when it leaves; refreshing every second keeps the minute shown no more than a
    // second late.
    LaunchedEffect(Unit) { while (true) { now.value = SpainTimeZone.nowLocal(); delay(1_000) } }
    val locale = remember(env.locale) { DashboardStrings.javaLocale(env.locale) }
    // Any value other than "false", including a missing key, selects the 24-hour pattern. A
    // boolean false primitive also yields the content "false", so both forms switch to the 12-hour
    // pattern, which shows a time such as 03:07 PM.
    val timeFmt = if (widget["format24"]?.jsonPrimitive?.contentOrNull != "false") DateTimeFormatter.ofPattern("HH:mm", locale) else DateTimeFormatter.ofPattern("hh:mm a", locale)
    val time = now.value.format(timeFmt)
    // The same "false" rule applies here, and the empty string it produces hides the date Text
    // below.
    val date = if (widget["showDate"]?.jsonPrimitive?.contentOrNull != "false") now.value.format(DateTimeFormatter.ofPattern("EEEE d MMMM", locale)) else ""
    val baseSize = (widget["fontSize"]?.jsonPrimitive?.intOrNull ?: 48).sp
    WidgetFrame(widget, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(time, color = widgetColor(widget), fontSize = baseSize, textAlign = TextAlign.Center, lineHeight = baseSize)
            if (date.isNotBlank()) {
                // The date is drawn at 45 percent of the time size, so the default 48 sp gives
                // 21.6 sp, slightly faded.
                Text(
                    date,
                    color = widgetColor(widget).copy(alpha = 0.85f),
                    fontSize = (baseSize.value * 0.45f).sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
fun WeatherWidgetView(widget: JsonObject, env: CreationRenderEnv = CreationRenderEnv()) {
    // The ellipsis stays on screen until a fetch succeeds, and it also remains after any failure,
    // because errors are swallowed.
    val weatherText = remember { mutableStateOf("…") }
    val city = widget["city"]?.jsonPrimitive?.contentOrNull ?: "Madrid"
    val lat = widget["latitude"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
    val lon = widget["longitude"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
    // Changing the city, the coordinates or the locale cancels any fetch in flight and starts a
    // new one.
    LaunchedEffect(city, lat, lon, env.locale) {
        runCatching {
            var latD = lat
            var lonD = lon
            // Without explicit coordinates, geocode the city name first.
            if (latD == null || lonD == null) {
                // count=1 asks for a single match, and the regexes below then take the first
                // latitude and longitude found in the reply text.
                val geoUrl = "${MediaUrls.openMeteoBase.trimEnd('/')}/v1/search?name=${URLEncoder.encode(city, "UTF-8")}&count=1&language=es"
                val geo = withContext(Dispatchers.IO) { fetchGeo(geoUrl) }
                // If either coordinate cannot be parsed it stays null, so the forecast step is
                // skipped and the ellipsis remains.
                latD = Regex("\"latitude\"\\s*:\\s*([-0-9.]+)").find(geo)?.groupValues?.get(1)?.toDoubleOrNull()
                lonD = Regex("\"longitude\"\\s*:\\s*([-0-9.]+)").find(geo)?.groupValues?.get(1)?.toDoubleOrNull()
            }
            val cityName = CityDisplayNames.normalize(city, env.locale)
            if (latD != null && lonD != null) {
                val forecast = withContext(Dispatchers.IO) { fetchWeather(latD, lonD) }
                val temp = Regex("\"temperature_2m\"\\s*:\\s*([-0-9.]+)").find(forecast)?.groupValues?.get(1)?.toDoubleOrNull()
                // A missing or unparsable weather code falls back to 0 before it is described.
                val code = Regex("\"weather_code\"\\s*:\\s*(\\d+)").find(forecast)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                val desc = DashboardStrings.wmoDescription(code, env.locale)
                // The temperature is truncated toward zero, so 18.7 shows as 18° and -2.5 as -2°.
                // Without a temperature, only the city name is shown.
                weatherText.value = buildString {
                    append(cityName)
                    if (temp != null) {
                        append("\n")
                        append("${temp.toInt()}°")
                        append("\n")
                        append(desc)
                    }
                }
            }
        }
    }
    WidgetFrame(widget, contentAlignment = Alignment.Center) {
        Text(weatherText.value, color = widgetColor(widget), fontSize = 28.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun BulletinWidgetView(widget: JsonObject) {
    val messages = widget["messages"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    val idx = remember { mutableIntStateOf(0) }
    val intervalMs = (widget["intervalMs"]?.jsonPrimitive?.intOrNull ?: 5000).toLong()
    LaunchedEffect(messages, intervalMs) {
        // With fewer than two messages there is nothing to rotate. An empty list shows "Sin
        // avisos" because getOrNull returns null.
        if (messages.size < 2) return@LaunchedEffect
        while (true) {
            delay(intervalMs)
            // The modulo wraps the index around the list, so three messages cycle through 0, 1, 2,
            // 0. An index left beyond a shorter new list falls back to the placeholder text
            // through getOrNull.
            idx.intValue = (idx.intValue + 1) % messages.size
        }
    }
    WidgetFrame(widget, contentAlignment = Alignment.Center) {
        Text(messages.getOrNull(idx.intValue) ?: "Sin avisos", color = widgetColor(widget), fontSize = 32.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun NewsWidgetView(widget: JsonObject, env: CreationRenderEnv) {
    val ownerId = env.ownerId
    val limit = widget["limit"]?.jsonPrimitive?.intOrNull ?: 10
    val intervalMs = (widget["intervalMs"]?.jsonPrimitive?.intOrNull ?: 8000).toLong()
    val posts = remember { mutableStateOf<List<NewsPostRow>>(emptyList()) }
    val idx = remember { mutableIntStateOf(0) }
    // The client is rebuilt only when the URL or the key changes, not on every recomposition.
    val api = remember(env.supabaseUrl, env.anonKey) { SupabaseApi(env.supabaseUrl, env.anonKey) }

    // Keyed on the owner and the limit. A blank owner clears the posts. A successful fetch keeps
    // at most limit posts and resets the index so it points into the new list. A failed fetch
    // keeps the previous posts.
    LaunchedEffect(ownerId, limit) {
        if (ownerId.isNullOrBlank()) {
            posts.value = emptyList()
            return@LaunchedEffect
        }
        runCatching {
            posts.value = api.fetchPublishedNews(ownerId).take(limit)
            idx.intValue = 0
        }
    }
    // Keyed on the posts list, so a new list restarts the rotation timer from zero.
    LaunchedEffect(posts.value, intervalMs) {
        if (posts.value.size < 2) return@LaunchedEffect
        while (true) {
            delay(intervalMs)
            idx.intValue = (idx.intValue + 1) % posts.value.size
        }
    }
    val current = posts.value.getOrNull(idx.intValue)
    val textColor = widgetColor(widget)
    val fontSize = (widget["fontSize"]?.jsonPrimitive?.intOrNull ?: 28)
    WidgetFrame(widget, contentAlignment = Alignment.TopStart) {
        // The order of the branches matters: a missing owner is reported before an empty list, and
        // a post is shown only when both checks pass.
        when {
            ownerId.isNullOrBlank() -> Text(
                "Sin centro asignado",
                color = textColor.copy(alpha = 0.6f),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center),
            )
            posts.value.isEmpty() -> Text(
                "Sin noticias publicadas",
                color = textColor.copy(alpha = 0.6f),
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center),
            )
            current != null -> {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    NewsWidgetViewContent(current, fontSize, textColor)
                }
            }
        }
    }
}

@Composable
fun AiImageWidgetView(widget: JsonObject, env: CreationRenderEnv) {
    val imagePath = widget["imagePath"]?.jsonPrimitive?.contentOrNull
    val sourceUrl = widget["sourceUrl"]?.jsonPrimitive?.contentOrNull
    val imageUrl = widget["imageUrl"]?.jsonPrimitive?.contentOrNull
    val mediaKind = widget["mediaKind"]?.jsonPrimitive?.contentOrNull ?: "image"
    // The URL is chosen in order of precedence: first env's storage URL for imagePath, then
    // sourceUrl, then imageUrl.
    val url = env.storageUrl(imagePath) ?: sourceUrl ?: imageUrl
    // Only "contain" selects Fit; any other value, or none, crops the media to fill the frame.
    val fit = if (widget["fit"]?.jsonPrimitive?.contentOrNull == "contain") ContentScale.Fit else ContentScale.Crop
    val corner = widgetBorderRadius(widget)
    val clipShape = remember(corner) { RoundedCornerShape(corner.dp) }
    WidgetFrame(widget, applyPadding = false) {
        when {
            url == null -> Text("Sin contenido", color = widgetColor(widget).copy(alpha = 0.5f), fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
            mediaKind == "image" -> {
                val ctx = LocalContext.current
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(url).crossfade(true).build(),
                    contentDescription = null,
                    contentScale = fit,
                    modifier = Modifier.fillMaxSize().clip(clipShape),
                )
            }
            mediaKind == "video" -> PlaylistVideoSlide(url, muted = true, borderRadiusDp = corner)
            // YouTube, Vimeo and generic web kinds all go to the web slide, which is given the
            // kind so it can tell them apart.
            mediaKind == "youtube" || mediaKind == "vimeo" || mediaKind == "web" -> {
                PlaylistWebSlide(mediaKind, url, Modifier.fillMaxSize(), borderRadiusDp = corner)
            }
            else -> {
                // Any other media kind is wrapped in a CenterPhotoRow. Its first argument falls
                // back from imagePath to sourceUrl, and then to the literal "library".
                val photo = CenterPhotoRow(
                    imagePath ?: sourceUrl ?: "library",
                    null,
                    url,
                    imagePath,
                    mediaKind,
                    null,
                )
                CenterPhotoMediaView(photo, Modifier.fillMaxSize().clip(clipShape))
            }
        }
    }
}

@Composable
fun LogoWidgetView(widget: JsonObject, env: CreationRenderEnv) {
    val logoUrl = env.brandLogoUrl
    WidgetFrame(widget) {
        if (logoUrl != null) {
            val ctx = LocalContext.current
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(logoUrl).crossfade(true).build(),
                contentDescription = "logo",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text("Sin logo", color = widgetColor(widget).copy(alpha = 0.5f), fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
        }
    }
}

@Composable
fun RssWidgetView(widget: JsonObject) {
    val items = remember { mutableStateOf(listOf<String>()) }
    val idx = remember { mutableIntStateOf(0) }
    // With no url the composable returns early and draws nothing, not even the frame; the
    // remembered state above still exists.
    val url = widget["url"]?.jsonPrimitive?.contentOrNull ?: return
    val intervalMs = (widget["intervalMs"]?.jsonPrimitive?.intOrNull ?: 8000).toLong()
    LaunchedEffect(url) {
        runCatching {
            val xml = withContext(Dispatchers.IO) { fetchRss(url) }
            // The non-greedy match spans newlines inside a title. The first match is dropped, and
            // at most ten of the remaining titles are kept, trimmed.
            val itemRegex = Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
            // The first <title> is the feed's own title.
            items.value = itemRegex.findAll(xml).drop(1).take(10).map { it.groupValues[1].trim() }.toList()
        }
    }
    // Rotation restarts whenever a new item list arrives, and it needs at least two items to run.
    LaunchedEffect(items.value, intervalMs) {
        if (items.value.size < 2) return@LaunchedEffect
        while (true) {
            delay(intervalMs)
            idx.intValue = (idx.intValue + 1) % items.value.size
        }
    }
    WidgetFrame(widget, contentAlignment = Alignment.Center) {
        Text(items.value.getOrNull(idx.intValue) ?: "Cargando RSS…", color = widgetColor(widget), fontSize = 22.sp)
    }
}

/**
 * readText blocks the calling thread until the whole body has been read, so callers run it inside
 * withContext(Dispatchers.IO).
 */
internal fun fetchGeo(url: String): String = URL(url).readText()

internal fun fetchRss(url: String): String = URL(url).readText()

/**
 * The request asks for five current fields, but the weather widget reads only temperature_2m and
 * weather_code from the reply. The function is marked suspend, yet readText still blocks, which is
 * why the caller switches to the IO dispatcher.
 */
internal suspend fun fetchWeather(lat: Double, lon: Double): String {
    val url = URL(
        "${MediaUrls.openMeteoBase.trimEnd('/')}/v1/forecast?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,weather_code,apparent_temperature,relative_humidity_2m,wind_speed_10m",
    )
    return url.readText()
}
