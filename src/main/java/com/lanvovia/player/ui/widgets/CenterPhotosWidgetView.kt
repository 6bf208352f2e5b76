/*
 * Shows a slideshow of the current owner's center photos inside a widget frame. When the owner id
 * changes, one effect fetches the rows, resolves each row's media URL and resets the index. A
 * second effect waits for the current photo's duration and then advances the index. Both effects
 * share the remembered items list and index. The frame shows placeholder text when there is no
 * owner or no current photo.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.ui.CenterPhotoMediaView
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun CenterPhotosWidgetView(widget: JsonObject, env: CreationRenderEnv) {
    val ownerId = env.ownerId
    val intervalMs = widget["intervalMs"]?.jsonPrimitive?.intOrNull ?: 7000
    // Integer division: the default 7000 ms gives 7 seconds, and any value under 1000 gives 0,
    // which is later raised to 3.
    val fallbackSec = intervalMs / 1000
    var items by remember { mutableStateOf<List<CenterPhotoRow>>(emptyList()) }
    var idx by remember { mutableIntStateOf(0) }
    val api = remember(env.supabaseUrl, env.anonKey) {
        SupabaseApi(env.supabaseUrl, env.anonKey)
    }

    LaunchedEffect(ownerId) {
        if (ownerId.isNullOrBlank()) {
            items = emptyList()
            return@LaunchedEffect
        }
        // If the fetch throws, runCatching swallows the failure and the previous items and index
        // stay in place.
        runCatching {
            items = api.fetchCenterPhotos(ownerId).mapNotNull { row ->
                val url =
                    when {
                        // storagePath takes precedence over sourceUrl, the resolved URL is written
                        // back into sourceUrl, and rows with neither are dropped.
                        !row.storagePath.isNullOrBlank() -> env.storageUrl(row.storagePath)
                        row.sourceUrl.isNotBlank() -> row.sourceUrl
                        else -> null
                    }
                if (url == null) null else row.copy(sourceUrl = url)
            }
            idx = 0
        }
    }

    val current = items.getOrNull(idx)
    val currentId = current?.id

    // Because idx is a key, each advance restarts this effect and schedules the next step; with
    // fewer than two items the slideshow never rotates.
    LaunchedEffect(items.size, idx, currentId) {
        if (items.size < 2) return@LaunchedEffect
        val photo = items.getOrNull(idx) ?: return@LaunchedEffect
        // Example: with durationSeconds null and intervalMs 2000, fallbackSec is 2, which is
        // coerced up to 3 seconds.
        val sec = photo.durationSeconds?.takeIf { it > 0 } ?: fallbackSec.coerceAtLeast(3)
        delay(sec * 1000L)
        // The modulo wraps past the last item, so index 2 of 3 becomes 0.
        idx = (idx + 1) % items.size
    }

    WidgetFrame(widget) {
        when {
            ownerId.isNullOrBlank() ->
                Text(
                    "Sin centro asignado",
                    color = widgetColor(widget).copy(alpha = 0.6f),
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.Center),
                )

            current == null ->
                Text(
                    "Sin contenido del centro",
                    color = widgetColor(widget).copy(alpha = 0.6f),
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.Center),
                )

            else ->
                CenterPhotoMediaView(
                    photo = current,
                    modifier = Modifier.fillMaxSize(),
                )
        }
    }
}
