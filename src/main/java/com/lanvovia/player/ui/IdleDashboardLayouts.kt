/*
 * Lays out the body of the idle dashboard in the space its parent Column leaves.
 * DashboardThemedBody measures that space and picks one arrangement: a single stack in portrait,
 * or in landscape the layout the theme names. Each arrangement sizes its slots from the measured
 * height and the gap, then fills them with the same clock, weather, news and photos cards. Every
 * card reads its text, counters and colours from the one DashboardBlocks value passed down, so no
 * card keeps state of its own. ThemedCard gives the clock, weather and news cards their rounded,
 * padded surface, and the photos card builds an equal surface itself.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.data.model.WeatherData
import com.lanvovia.player.util.DashboardLayout
import com.lanvovia.player.util.DashboardThemeColors
import kotlin.ranges.coerceAtLeast

/**
 * An extension on ColumnScope, so weight(1f) can claim the height the parent Column leaves after
 * its other children.
 */
@Composable
internal fun ColumnScope.DashboardThemedBody(blocks: DashboardBlocks, portrait: Boolean = false) {
    // Padding is part of this modifier chain, so the maxHeight the bodies receive is the weighted
    // height less the padding, which is 12dp per side in portrait and 16dp in landscape.
    BoxWithConstraints(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(if (portrait) 12.dp else 16.dp),
    ) {
        val gap = if (portrait) 10.dp else 16.dp
        // Portrait never looks at the theme's layout value; only landscape branches on it.
        if (portrait) {
            PortraitBody(blocks, maxHeight, gap)
        } else {
            when (blocks.theme.layout) {
                // CLASSIC and LIGHT share one arrangement, and can still look different because
                // every card takes its colours from blocks.theme.colors.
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
    // Example: maxHeight 700dp gives clock 105, weather 91 and news 168, and after three 10dp gaps
    // the photos card gets the remaining 306dp. The floors take over below about 480, 523 and
    // 400dp of height respectively.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        ClockCard(blocks, Modifier.height(clockH).fillMaxWidth(), compact = true)
        WeatherCard(blocks, Modifier.height(weatherH).fillMaxWidth(), compact = true)
        NewsCard(blocks, Modifier.height(newsH).fillMaxWidth(), compact = true)
        // A weighted child is measured after the fixed-height children and the spacing, so the
        // photos card is the one that shrinks as the height drops.
        PhotosCard(blocks, Modifier.weight(1f).fillMaxWidth())
    }
}

@Composable
private fun ClassicLightBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // One gap separates the two rows, so the 38/62 split of the rest fills maxHeight exactly until
    // a floor applies. Example: maxHeight 500dp and gap 16dp leave 484, which gives 183.92 and
    // 300.08.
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
            // Weights 2 and 1 split the width left after the gap, so the clock gets two thirds and
            // weather one third. The bottom row splits news and photos the same way.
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

// Sidebar of the idle dashboard: a clock and weather column beside a news and photos column.
@Composable
private fun SidebarBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // The 0.32 and 0.68 weights divide the width left after one gap. Inside each column the 1 and
    // 1.2 weights act on the height after its gap, so clock and photos each get about 45% of their
    // column and weather and news about 55%.
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
        // Left column: clock + weather
        Column(modifier = Modifier.weight(0.32f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            ClockCard(blocks, modifier = Modifier.weight(1f).fillMaxWidth())
            WeatherCard(blocks, modifier = Modifier.weight(1.2f).fillMaxWidth())
        }
        // Right column: news + photos
        Column(modifier = Modifier.weight(0.68f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            NewsCard(blocks, modifier = Modifier.weight(1.2f).fillMaxWidth())
            PhotosCard(blocks, modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

// ─── Hero: hora grande + tiempo + noticias ───────────────────────
@Composable
private fun HeroBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // Two gaps, since the Column's spacedBy puts one between each of its three rows. Example:
    // maxHeight 800dp, gap 16dp gives hero 224, middle 244.8 and bottom 299.2, filling 800
    // exactly. Each floor applies on its own, so with gap 16 the rows need more than maxHeight
    // below about 378dp.
    val heroH = (maxHeight * 0.28f).coerceAtLeast(100.dp)
    val midH  = ((maxHeight - heroH - gap * 2) * 0.45f).coerceAtLeast(120.dp)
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
            // These lines repeat ClockCard's label, time and date, with the time at a larger 72sp.
            // center = true makes ThemedCard centre them both ways.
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
            // Weather takes one third of the width after the gap and news two thirds. The news
            // card is compact, so it drops its side image and shortens its text.
            WeatherCard(blocks, Modifier.weight(1f).fillMaxSize())
            NewsCard(blocks, Modifier.weight(2f).fillMaxSize(), compact = true)
        }
        // Photos get the fixed bottomH rather than a weight, so this row's height comes from the
        // arithmetic above.
        PhotosCard(blocks, Modifier.fillMaxWidth().height(bottomH))
    }
}

@Composable
private fun ClockCard(
    blocks: DashboardBlocks,
    modifier: Modifier,
    compact: Boolean = false,
) {
    // The portrait and strip bodies pass compact = true. That drops the date line and shrinks the
    // time from 56sp to 40sp.
    ThemedCard(blocks.theme.colors, modifier) {
        Text(blocks.labels.time, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
        Text(
            blocks.timeStr,
            color = blocks.theme.colors.textPrimary,
            fontSize = if (compact) 40.sp else 56.sp,
            fontFamily = FontFamily.Monospace,
        )
        if (!compact) Text(blocks.dateStr, color = blocks.theme.colors.textMuted, fontSize = 14.sp)
    }
}

// Reloj, tiempo y noticias en una franja; debajo, las fotos
@Composable
private fun StripBody(blocks: DashboardBlocks, maxHeight: Dp, gap: Dp) {
    // Alto de la franja = alto total * 0.32, como mínimo 110dp
    val stripH = (maxHeight * 0.32F).coerceAtLeast(110.dp)
    // Alto restante = alto total - franja - separación, como mínimo 140dp
    val bottomH = (maxHeight - stripH - gap).coerceAtLeast(140.dp)
    // Example: maxHeight 600dp and gap 16dp give a 192dp strip and 392dp for photos. The 110dp
    // floor takes over below about 344dp.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Primera fila
        Row(
            modifier = Modifier.height(stripH).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            ClockCard(blocks, Modifier.weight(1f).fillMaxSize(), compact = true)
            WeatherCard(blocks, Modifier.weight(1f).fillMaxSize(), compact = true)
            // Weights 1, 1 and 1.4 sum to 3.4, so of the width left after two gaps the clock and
            // weather each get about 29% and news about 41%.
            NewsCard(blocks, Modifier.weight(1.4f).fillMaxSize(), compact = true)
        }
        // Segunda fila
        PhotosCard(blocks, Modifier.height(bottomH).fillMaxWidth())
    }
}

// Weather card of the idle dashboard: city header with icon, current conditions and,
// unless compact, a row of feels-like / humidity / wind stats.
@Composable
private fun WeatherCard(blocks: DashboardBlocks, modifier: Modifier, compact: Boolean = false) {
    ThemedCard(blocks.theme.colors, modifier, weather = true) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                Text(blocks.labels.weather, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
                // With no weather data, the header still shows a fixed city name, while the body
                // below shows the loading label.
                Text(blocks.weather?.city ?: "A Coruña", color = blocks.theme.colors.textPrimary.copy(alpha = 0.85f), fontSize = 14.sp)
            }
            Icon(Icons.Default.WbSunny, contentDescription = null, tint = blocks.theme.colors.accent, modifier = Modifier.size(if (compact) 24.dp else 32.dp))
        }
        val weather = blocks.weather
        // Temperature, description and stats appear only when data is present; otherwise one
        // loading line takes their place.
        if (weather != null) {
            Text("${weather.temp}°", color = blocks.theme.colors.textPrimary, fontSize = if (compact) 32.sp else 40.sp, fontFamily = FontFamily.Monospace)
            Text(weather.desc, color = blocks.theme.colors.textMuted, fontSize = 13.sp)
            if (!compact) {
                // Three equal weights give each stat a third of the width left after two 6dp gaps,
                // whatever the length of its text.
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    WeatherStat(blocks.theme.colors, blocks.labels.feels, "${weather.feels}°", Modifier.weight(1f))
                    WeatherStat(blocks.theme.colors, blocks.labels.humidity, "${weather.humidity}%", Modifier.weight(1f))
                    WeatherStat(blocks.theme.colors, blocks.labels.wind, "${weather.wind} km/h", Modifier.weight(1f))
                }
            }
        } else {
            Text(blocks.labels.loadingWeather, color = blocks.theme.colors.textMuted, modifier = Modifier.padding(top = 16.dp))
        }
    }
}

@Composable
private fun NewsCard(blocks: DashboardBlocks, modifier: Modifier = Modifier, compact: Boolean = false) {
    ThemedCard(blocks.theme.colors, modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(blocks.labels.news, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
            // newsIdx is zero-based, so index 0 of 5 items reads 1/5. A single item, or none,
            // shows no counter.
            if (blocks.newsTotal > 1) Text("${blocks.newsIdx + 1}/${blocks.newsTotal}", color = blocks.theme.colors.textMuted, fontSize = 11.sp)
        }
        // Row returns Unit, so let yields a non-null value whenever currentNews is set. The elvis
        // fallback therefore runs only when there is no current item.
        blocks.currentNews?.let { item ->
            Row(Modifier.padding(top = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // En modo compacto se omite la imagen lateral.
                if (!compact && !item.imageUrl.isNullOrBlank()) {
                    // The image gets a fixed 120dp square and is cropped to fill it, and the 12dp
                    // spacer keeps the text column off it.
                    SafeAsyncImage(item.imageUrl, Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)), ContentScale.Crop, blocks.theme.colors.textMuted)
                    Spacer(Modifier.width(12.dp))
                }
                // Weight 1 lets the text column take whatever width the image and spacer leave, so
                // the text wraps rather than pushing past the card.
                Column(Modifier.weight(1f)) {
                    if (item.pinned) {
                        // The 999dp corner radius is more than half the chip's height, so the clip
                        // rounds both ends into a pill.
                        Text(
                            blocks.labels.featured,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFFF59E0B).copy(alpha = 0.2f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color(0xFFFCD34D),
                            fontSize = 10.sp,
                        )
                    }
                    // Caps of 2 lines for the title and 3 or 6 for the body, with ellipsis, keep
                    // long items within the card's height.
                    Text(item.title, color = blocks.theme.colors.textPrimary, fontSize = if (compact) 18.sp else 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(item.body, modifier = Modifier.padding(top = 8.dp), color = blocks.theme.colors.textMuted, fontSize = if (compact) 12.sp else 14.sp, maxLines = if (compact) 3 else 6, overflow = TextOverflow.Ellipsis)
                }
            }
        } ?: Text(blocks.labels.noNews, modifier = Modifier.padding(top = 16.dp), color = blocks.theme.colors.textMuted)
    }
}

@Composable
private fun PhotosCard(blocks: DashboardBlocks, modifier: Modifier) {
    // This gives the same rounded, 20dp-padded surface as a plain ThemedCard. The gradient of one
    // colour twice fills it solidly, and fillMaxSize is added after the caller's height or weight.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        blocks.theme.colors.cardBg,
                        blocks.theme.colors.cardBg
                    )
                )
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(blocks.labels.center, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
            // The counter follows the news card: zero-based photoIdx plus one, hidden for one
            // photo or none.
            if (blocks.photoTotal > 1) {
                Text("${blocks.photoIdx + 1}/${blocks.photoTotal}", color = blocks.theme.colors.textMuted, fontSize = 11.sp)
            }
        }
        // Weight 1 hands the media box all of the column's height left after the header row.
        blocks.currentPhoto?.let { photo ->
            Box(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                // Box draws its children in order, so the caption drawn next lies over the media.
                // A null or blank caption draws nothing.
                CenterPhotoMediaView(photo, Modifier.fillMaxSize())
                photo.caption?.takeIf { it.isNotBlank() }?.let { cap ->
                    Text(
                        cap,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Brush.verticalGradient(listOf(Color.Transparent, blocks.theme.colors.overlayBg)))
                            .padding(12.dp),
                        color = blocks.theme.colors.textPrimary,
                        fontSize = 13.sp
                    )
                }
            }
        } ?: Text(blocks.labels.noPhotos, modifier = Modifier.padding(top = 16.dp), color = blocks.theme.colors.textMuted)
    }
}

// Rounded card; the weather variant fills with the theme's weather gradient, others with the plain card colour.
@Composable
private fun ThemedCard(
    colors: DashboardThemeColors,
    modifier: Modifier,
    weather: Boolean = false,
    center: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A linear gradient needs at least two colours, so the plain card passes cardBg twice for a
    // solid fill. By the same rule, cardWeatherColors must hold two or more.
    val bg = if (weather) {
        Brush.linearGradient(colors.cardWeatherColors)
    } else {
        Brush.linearGradient(listOf(colors.cardBg, colors.cardBg))
    }
    val horizontal = if (center) Alignment.CenterHorizontally else Alignment.Start
    val vertical = if (center) Arrangement.Center else Arrangement.Top

    // Clip comes before background so the fill takes the rounded shape. Padding comes last so the
    // fill reaches the card's edges while the content sits 20dp in.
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
 * Small icon, label and value tile drawn inside a weather card, on one line so that it fits the
 * room the card's other lines leave.
 */
@Composable
private fun WeatherStat(
    colors: DashboardThemeColors,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // Example: a cardBg alpha of 0.8 gives a tile alpha of 0.52, and an opaque card gives 0.65.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            // A share of the card colour's own alpha, so a translucent card stays translucent.
            .background(colors.cardBg.copy(alpha = colors.cardBg.alpha * 0.65f))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every stat tile shows the same cloud icon in the accent colour; only its label and value
        // differ.
        Icon(
            Icons.Default.Cloud,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.accent,
        )
        Text(
            text = label,
            color = colors.textMuted,
            fontSize = 10.sp,
            lineHeight = 14.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            maxLines = 1,
        )
    }
}
