/*
 * Draws a CreationDoc as a fixed-size Compose canvas: a background colour or image fills a box of
 * the document's width and height in dp, and each widget is drawn on top at its own position and
 * size. Widgets stay raw JsonObjects, are ordered by z, and are sent by their type string to
 * per-type composables, many of which also get the shared CreationRenderEnv. Calling the instance
 * as a function produces the UI, so it must run in a composable context.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.lanvovia.player.data.model.CreationDoc

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class CreationCanvasContent(
    private val doc: CreationDoc,
    private val env: CreationRenderEnv
) {
    @Composable
    operator fun invoke() {
        // Black is used both when the background is not a colour and when parseWidgetColor returns
        // null for its value.
        val bgColor = if (doc.background.type == "color") parseWidgetColor(doc.background.value) ?: Color.Black else Color.Black
        // This is non-null only for image backgrounds, and the value is resolved through
        // env.storageUrl.
        val bgImageUrl = if (doc.background.type == "image") env.storageUrl(doc.background.value) else null

        Box(
            modifier = Modifier
                .size(doc.width.dp, doc.height.dp)
                .background(bgColor)
        ) {
            if (bgImageUrl != null) {
                // The image is added first, so every widget paints over it; Crop fills the whole
                // canvas and trims any overflow instead of letterboxing.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(bgImageUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Entries that are not JSON objects are dropped. Box stacks children in call order, so
            // a higher z paints later and on top. A missing z counts as 0, and equal values keep
            // list order: z 2, none, 1 draws none, then 1, then 2.
            doc.widgets.filterIsInstance<JsonObject>().sortedBy { it["z"]?.jsonPrimitive?.intOrNull ?: 0 }.forEach { w ->
                val type = w["type"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                val x = w["x"]?.jsonPrimitive?.intOrNull ?: 0
                val y = w["y"]?.jsonPrimitive?.intOrNull ?: 0
                // A missing size defaults to a 100 by 100 dp box.
                val wd = w["w"]?.jsonPrimitive?.intOrNull ?: 100
                val hd = w["h"]?.jsonPrimitive?.intOrNull ?: 100

                Box(
                    modifier = Modifier
                        .offset(x.dp, y.dp)
                        .size(wd.dp, hd.dp)
                ) {
                    when (type) {
                        "text" -> TextWidgetView(w)
                        "clock" -> ClockWidgetView(w, env)
                        "weather" -> WeatherWidgetView(w, env)
                        "weather-detail" -> WeatherDetailWidgetView(w, env)
                        "ai-image" -> AiImageWidgetView(w, env)
                        "playlist" -> PlaylistWidgetView(w, env)
                        "logo" -> LogoWidgetView(w, env)
                        "news" -> NewsWidgetView(w, env)
                        "rss" -> RssWidgetView(w)
                        "bulletin" -> BulletinWidgetView(w)
                        "center-photos" -> CenterPhotosWidgetView(w, env)
                        else -> Text(text = type, color = Color.White)
                    }
                }
            }
        }
    }
}
