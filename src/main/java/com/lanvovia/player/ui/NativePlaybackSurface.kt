/*
 * Picks a renderer for the prepared item by its render mode, and keys every view, player, timer
 * and PDF bitmap on the item, playlist index and cycle number, so moving on or repeating an item
 * tears the old ones down. Video and audio share one ExoPlayer path whose end and error callbacks
 * feed the engine. A web slide runs its own delay, and PdfPage renders a single page to a bitmap
 * on the IO dispatcher.
 */
package com.lanvovia.player.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.ui.widgets.CreationCanvas
import com.lanvovia.player.ui.widgets.CreationRenderEnv
import com.lanvovia.player.ui.widgets.PlaylistWebSlide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Draws the engine's prepared item. Images, PDF pages and creations advance on the engine's own
 * timer; video and audio report their end or error back to the engine, and a web page calls the
 * engine's web timer once its duration has passed.
 */
@Composable
fun NativePlaybackSurface(
  prepared: PreparedContent?,
  engine: PlaylistEngine,
  creationEnv: CreationRenderEnv,
  modifier: Modifier = Modifier,
) {
  Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
    val content = prepared ?: return@Box
    val uri = content.cachedUri.orEmpty()
    // Collected so that a change of index or cycle number reaches the key below even when the
    // prepared content is equal.
    val state by engine.state.collectAsState()
    // A new item, or the same one in the next cycle, gets fresh views, players and timers.
    key(content, state.index, state.cycleNumber) {
      when (content.mode) {
        RenderMode.NATIVE_IMAGE -> AsyncImage(
          model = uri,
          contentDescription = null,
          contentScale = ContentScale.Fit,
          modifier = Modifier.fillMaxSize(),
        )
        RenderMode.NATIVE_VIDEO -> NativeMedia(
          uri = uri,
          muted = content.item.row.muted,
          audioLabel = content.item.row.asset?.name?.takeIf { content.item.kind == AssetKind.AUDIO },
          onEnded = engine::onVideoEnded,
          onError = engine::onVideoError,
        )
        RenderMode.WEB_FALLBACK -> {
          PlaylistWebSlide(kind = content.item.row.asset?.kind, url = uri, modifier = Modifier.fillMaxSize())
          // Keyed on Unit, the timer starts once per key; if the key changes or the slide leaves
          // first, the coroutine is cancelled and the engine is never told about this slide.
          LaunchedEffect(Unit) {
            // A duration of zero or less returns at once, so the engine is told right away.
            delay(content.durationMs)
            engine.onWebTimerFinished()
          }
        }
        RenderMode.NATIVE_PDF -> PdfPage(uri, content.pdfPageIndex)
        RenderMode.CREATION -> content.item.creation?.let {
          CreationCanvas(it, creationEnv, Modifier.fillMaxSize())
        }
        RenderMode.SKIP -> Unit
      }
    }
  }
}

@Composable
private fun NativeMedia(
  uri: String,
  muted: Boolean,
  audioLabel: String?,
  onEnded: () -> Unit,
  onError: (String) -> Unit,
) {
  val context = LocalContext.current
  // The volume and media item are set only when the player is built, so for the same uri a later
  // change of muted does not reach the volume.
  val player = remember(uri) {
    ExoPlayer.Builder(context).build().apply {
      volume = if (muted) 0f else 1f
      setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
    }
  }
  // The listener is added before prepare so an early error or end is not missed; disposal removes
  // it and releases the player whenever the key above or the uri changes.
  DisposableEffect(player) {
    val listener = object : Player.Listener {
      override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) onEnded()
      }

      override fun onPlayerError(error: PlaybackException) {
        // The message can be null, in which case the error code name is reported instead.
        onError(error.message ?: error.errorCodeName)
      }
    }
    player.addListener(listener)
    player.prepare()
    player.playWhenReady = true
    onDispose {
      player.removeListener(listener)
      player.release()
    }
  }
  AndroidView(
    factory = { PlayerView(it).apply { useController = false; this.player = player } },
    modifier = Modifier.fillMaxSize(),
  )
  // Emitted after the player view in the surface's centred Box, so an audio item's name is drawn
  // on top of it.
  audioLabel?.let { Text(text = "♪ $it", color = Color.White, fontSize = 32.sp) }
}

/** Renders one page (1-based) of a cached PDF; a page that cannot be rendered shows nothing. */
@Composable
private fun PdfPage(uri: String, pageIndex: Int) {
  // Starts as null and renders again whenever the uri or page changes; nothing is drawn until a
  // bitmap arrives.
  val bitmap by produceState<Bitmap?>(null, uri, pageIndex) {
    value = withContext(Dispatchers.IO) {
      runCatching {
        // Only the uri's path is used, so the uri has to name a local file; an open failure is
        // caught by runCatching and leaves no bitmap.
        val fd = ParcelFileDescriptor.open(File(Uri.parse(uri).path.orEmpty()), ParcelFileDescriptor.MODE_READ_ONLY)
        // The 1-based index is clamped into the document: 1 or less gives page 0, and 9 in a
        // five-page file gives page 4. An empty document makes coerceIn throw, which runCatching
        // turns into null. The bitmap is twice the page size, so a 612 by 792 page gives 1224 by
        // 1584.
        PdfRenderer(fd).use { pdf ->
          pdf.openPage((pageIndex - 1).coerceIn(0, pdf.pageCount - 1)).use { page ->
            Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
              // Rendering only paints page content, so without this white fill unpainted areas
              // would stay transparent and show the black background.
              it.eraseColor(android.graphics.Color.WHITE)
              // A null clip and a null transform make the whole page scale to fill the whole
              // bitmap.
              page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
          }
        }
      }.getOrNull()
    }
  }
  bitmap?.let {
    Image(bitmap = it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
  }
}
