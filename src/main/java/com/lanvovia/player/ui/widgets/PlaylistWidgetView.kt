/*
 * Renders a playlist widget by loading the rows of the playlist named in the widget JSON and their
 * linked creations, then showing one slide at a time on a timer. The first effect reloads whenever
 * playlistId changes. The second effect is keyed on the slide count, index and current duration,
 * waits that long, then advances the index. The frame shows a placeholder text while there is no
 * id, while loading, or when the list is empty. Otherwise a creation is drawn whole, and an asset
 * is sent by its lowercased kind to an image loader, a looping video player, a web slide or the
 * center photo view.
 */
package com.lanvovia.player.ui.widgets

import android.net.Uri
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanvovia.player.data.MediaUrls
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.CreationDoc
import com.lanvovia.player.data.model.MediaAsset
import com.lanvovia.player.data.model.PlaylistItemRow
import com.lanvovia.player.ui.CenterPhotoMediaView
import com.lanvovia.player.util.isLegacyStoragePath
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** One item of the widget's playlist: its creation if it has one, else its asset at [mediaUrl]. */
data class PlaylistSlide(val row: PlaylistItemRow, val creation: CreationDoc?, val mediaUrl: String?)

/**
 * Uses the storage URL only when the storage path is non-blank and not legacy. Otherwise it
 * resolves sourceUrl against apiBase, and falls back to the raw sourceUrl when that resolution
 * gives null.
 */
private fun resolveAssetUrl(asset: MediaAsset, env: CreationRenderEnv): String {
  val path = asset.storagePath
  return if (!path.isNullOrBlank() && !isLegacyStoragePath(path)) {
    env.storageUrl(path)
  } else {
    MediaUrls.resolveSourceUrl(env.apiBase, asset.sourceUrl) ?: asset.sourceUrl
  }
}

/** Lista de reproducción: muestra sus elementos en rotación según su duración. */
@Composable
fun PlaylistWidgetView(widget: JsonObject, env: CreationRenderEnv) {
  // Null when the key is absent or holds JSON null, which leads to the "Selecciona una lista"
  // text.
  val playlistId = widget["playlistId"]?.jsonPrimitive?.contentOrNull
  var slides by remember { mutableStateOf<List<PlaylistSlide>>(emptyList()) }
  var idx by remember { mutableIntStateOf(0) }
  var loading by remember { mutableStateOf(true) }
  // Rebuilt only when the URL or key changes, so recompositions reuse one client.
  val api = remember(env.supabaseUrl, env.anonKey) { SupabaseApi(env.supabaseUrl, env.anonKey) }

  LaunchedEffect(playlistId) {
    // Resetting before the fetch keeps the previous playlist's slides off screen and stops idx
    // pointing past the new list.
    loading = true
    slides = emptyList()
    idx = 0
    if (playlistId.isNullOrBlank()) {
      loading = false
      return@LaunchedEffect
    }
    // Any failure but a cancellation is swallowed. Slides stay empty and the view falls through to
    // "Lista vacía".
    runCatching {
      val rows = api.playlistItems(listOf(playlistId))
      // distinct() fetches a creation once even if several rows share it.
      val creationIds = rows.mapNotNull { it.creationId }.distinct()
      // A row whose creation is not returned gets null, so it falls back to its asset.
      val creations = api.creations(creationIds).associateBy { it.id }
      slides = rows.map { row ->
        val creation = row.creationId?.let { creations[it] }
        PlaylistSlide(
          row = row,
          creation = creation,
          mediaUrl = row.asset?.let { resolveAssetUrl(it, env) },
        )
      }
    }.onFailure { if (it is CancellationException) throw it }
    // Runs after success or failure, so the loading text always ends; a cancelled load (a new
    // playlistId) stops before it, and leaves loading to the new one.
    loading = false
  }

  // getOrNull turns an out-of-range idx into null ("Lista vacía") instead of throwing.
  val current = slides.getOrNull(idx)
  // Because idx is a key, each advance cancels this run and starts a fresh timer for the new
  // slide.
  LaunchedEffect(slides.size, idx, current?.row?.durationSeconds) {
    // With zero or one slide nothing rotates.
    if (slides.size < 2) return@LaunchedEffect
    // A null duration gives 10 s; 1, 0 or negative values are raised to 3 s.
    val sec = (current?.row?.durationSeconds ?: 10).coerceAtLeast(3)
    delay(sec * 1000L)
    // Wraps around: with 3 slides, idx 2 becomes 0.
    idx = (idx + 1) % slides.size
  }

  val innerR = widgetInnerBorderRadius(widget)
  val innerShape = remember(innerR) { RoundedCornerShape(innerR.dp) }

  WidgetFrame(widget = widget) {
    // Branch order matters: a blank id is checked before loading, and a creation wins over the
    // row's asset.
    when {
      playlistId.isNullOrBlank() -> Text("Selecciona una lista", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
      loading -> Text("Cargando lista…", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
      current == null -> Text("Lista vacía", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
      current.creation != null -> CreationCanvas(creation = current.creation, env = env, modifier = Modifier.fillMaxSize())
      else -> {
        val row = current.row
        val asset = row.asset
        val url = current.mediaUrl ?: asset?.sourceUrl
        // Lowercasing makes the kind match case-insensitively; a row with no asset gets a null
        // kind and lands in the last branch.
        val ak = asset?.kind?.lowercase()
        when (ak) {
          "image" -> if (url != null) AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clip(innerShape),
            contentScale = ContentScale.Crop,
          ) else Text(asset?.name ?: "Imagen no disponible", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f))
          "video" -> if (url != null) {
            PlaylistVideoSlide(url = url, muted = row.muted, borderRadiusDp = innerR)
          } else {
            Text(asset?.name ?: "Vídeo no disponible", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f))
          }
          "youtube", "web", "vimeo" -> if (url != null) {
            PlaylistWebSlide(kind = ak, url = url, modifier = Modifier.fillMaxSize(), borderRadiusDp = innerR)
          } else {
            Text(asset?.name ?: "Enlace no disponible", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f))
          }
          "pdf", "audio" -> if (url != null) {
            // Wraps a pdf or audio asset as a CenterPhotoRow so the shared media view can show it;
            // the id falls back to the URL.
            val photoRow = CenterPhotoRow(
              id = asset?.id ?: url,
              caption = asset?.name,
              sourceUrl = url,
              storagePath = asset?.storagePath,
              kind = ak ?: "web",
              durationSeconds = row.durationSeconds,
            )
            CenterPhotoMediaView(photo = photoRow, modifier = Modifier.fillMaxSize().clip(innerShape))
          } else {
            Text(asset?.name ?: "Contenido no disponible", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f))
          }
          else -> Text(asset?.name ?: "Contenido no compatible", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        }
      }
    }
  }
}

/**
 * Plays url in a looping ExoPlayer without controls, inside a native container rounded to the same
 * radius as the Compose clip.
 */
@Composable
fun PlaylistVideoSlide(url: String, muted: Boolean, borderRadiusDp: Int = 0) {
  val context = LocalContext.current
  val density = LocalDensity.current
  // The native container takes the radius in pixels, and the Compose shape takes it in dp.
  val cornerPx = with(density) { borderRadiusDp.dp.toPx() }
  val shape = remember(borderRadiusDp) { RoundedCornerShape(borderRadiusDp.dp) }
  // A new player is built each time url changes; the volume is set only here, from muted.
  val player = remember(url) {
    ExoPlayer.Builder(context).build().apply {
      // REPEAT_MODE_ONE loops the single item for as long as the slide is shown.
      repeatMode = Player.REPEAT_MODE_ONE
      volume = if (muted) 0f else 1f
    }
  }
  // onDispose releases the player when the slide leaves or the url changes, so a player is never
  // left running after its slide.
  DisposableEffect(player, url) {
    player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
    player.prepare()
    player.playWhenReady = true
    onDispose { player.release() }
  }
  AndroidView(
    factory = { ctx ->
      NativeClipContainer(ctx, cornerPx).apply {
        val view = PlayerView(ctx).apply {
          this.player = player
          useController = false
          layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          )
        }
        addView(view)
        // The tag holds the PlayerView so update can reach it directly.
        tag = view
      }
    },
    update = {
      it.cornerRadiusPx = cornerPx
      (it.tag as? PlayerView)?.player = player
    },
    modifier = Modifier
      .fillMaxSize()
      .clip(shape),
  )
}
