/*
 * Builds the player's whole screen from a sync snapshot and the playlist engine's state. It first
 * picks one main layer: a loading screen, a fullscreen alert while idle, the idle dashboard or its
 * fallback, or native playback. It then stacks optional layers over it in a fixed order: live
 * alert, back-to-home button, playlist confirm and reply buttons, admin message, send-message
 * modal, reply modal and the pending-content prompt. The only state kept here is whether the
 * send-message modal is open and what a reply answers; everything else arrives as parameters and
 * leaves through callbacks. Touch controls appear only when AppVariant.isInteractive() is true.
 */
package com.lanvovia.player.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.AppVariant
import com.lanvovia.player.PlayerViewModel
import com.lanvovia.player.data.PendingContentPrompt
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.domain.ScreenNotificationEvent
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.PlayerSnapshot
import com.lanvovia.player.ui.widgets.CreationRenderEnv

@Composable
fun PlayerScreen(
  snapshot: PlayerSnapshot,
  engine: PlaylistEngine,
  idleData: IdleDashboardData,
  incomingMessage: ScreenMessageRow?,
  replayedAdminMessage: String?,
  notificationEvents: List<ScreenNotificationEvent>,
  confirmedAlerts: Set<String>,
  confirmedCycles: Set<String>,
  dismissedAlertIds: Set<String>,
  suppressedAlertIds: Set<String>,
  forceIdleDashboard: Boolean,
  pendingContentPrompt: PendingContentPrompt?,
  onAcceptPendingContent: () -> Unit,
  onDismissMessage: () -> Unit,
  onDismissReplayedMessage: () -> Unit,
  onReopenNotification: (ScreenNotificationEvent) -> Unit,
  onSendMessage: suspend (String) -> Boolean,
  onPlayPlaylist: (String) -> Unit,
  onStopManualPlaylist: () -> Unit,
  onDismissPlayback: () -> Unit,
  onDismissAlert: (String) -> Unit,
  onConfirmAlert: (String) -> Unit,
  onConfirmPlaylist: (String, Int) -> Unit,
  onSendReply: suspend (String, String?, String?) -> Boolean,
  onConfigureServer: () -> Unit = {},
  onOpenWakeSettings: () -> Unit = {},
  server: PlayerConfig? = null,
) {
  // collectAsState without an initial value means engine.state is a StateFlow, so this composable
  // recomposes whenever the engine publishes a new playback state.
  val playbackState by engine.state.collectAsState()
  // Both flags use plain remember, so they survive recomposition but are reset when the
  // composition itself is recreated.
  var messageModalOpen by remember { mutableStateOf(false) }
  var replyTarget by remember { mutableStateOf<ReplyTarget?>(null) }
  // The cast yields null when the context is not an Activity, and the minimize action then does
  // nothing.
  val activity = LocalContext.current as? Activity
  // Only the first matching alert in snapshot order is shown, so the order of snapshot.alerts
  // decides which alert wins when several are live.
  val alert = snapshot.alerts
    .firstOrNull {
      PlayerViewModel.isLiveAlert(it) &&
        it.id !in dismissedAlertIds &&
        it.id !in suppressedAlertIds
    }

  val hasActiveContent = snapshot.activePlaylistIds.isNotEmpty() && snapshot.items.isNotEmpty()
  // True when items exist but the engine has not prepared any item yet.
  val playbackNotReady = snapshot.items.isNotEmpty() && playbackState.prepared == null
  // An item the engine prepared in SKIP mode is treated like having no content, so the idle view
  // is shown.
  val skipContent = playbackState.prepared?.mode == RenderMode.SKIP
  // For example, with one active playlist, items present and downloading set, this is true and the
  // download text is shown. forceIdleDashboard always suppresses it.
  val loadingPlayback = hasActiveContent &&
    !forceIdleDashboard &&
    (snapshot.downloading || playbackNotReady)
  // These flags overlap on purpose: with activePlaylistIds = ["a"] and no items, both loadingItems
  // and showIdle are true. The loading branch wins only because it comes first in the when below.
  val loadingItems = snapshot.items.isEmpty() && !forceIdleDashboard && snapshot.activePlaylistIds.isNotEmpty()
  val showIdle = forceIdleDashboard ||
    snapshot.activePlaylistIds.isEmpty() ||
    snapshot.items.isEmpty() ||
    skipContent

  // Rebuilt only when one of these keys changes, so engine.currentApiBase() is read at that moment
  // and not on every recomposition. Without a server config, the URL and key become empty strings.
  val creationEnv =
    remember(snapshot.screen?.ownerId, idleData.brandLogoUrl, idleData.locale, engine, server) {
      CreationRenderEnv(
        ownerId = snapshot.screen?.ownerId,
        apiBase = engine.currentApiBase(),
        brandLogoUrl = idleData.brandLogoUrl,
        locale = idleData.locale,
        supabaseUrl = server?.supabaseUrl.orEmpty(),
        anonKey = server?.supabaseKey.orEmpty(),
      )
    }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black),
    contentAlignment = Alignment.TopStart,
  ) {
    // The when takes the first true branch, so the order here sets priority: loading, then idle
    // with alert, then idle, then playback.
    when {
      loadingPlayback -> {
        LoadingScreen(
          text = if (snapshot.downloading) "Descargando contenido…" else "Preparando contenido…",
        )
      }
      loadingItems -> {
        LoadingScreen(text = "Preparando contenido…")
      }
      // While idle, the alert replaces the dashboard. It can be dismissed only on interactive
      // builds, and it offers a reply only when the alert allows replies and the build is
      // interactive.
      showIdle && alert != null -> AlertFullscreen(
        alert = alert,
        confirmed = alert.id in confirmedAlerts,
        onConfirm = { onConfirmAlert(alert.id) },
        onDismiss = if (AppVariant.isInteractive()) {
          { onDismissAlert(alert.id) }
        } else {
          null
        },
        onReply = if (alert.allowsReply && AppVariant.isInteractive()) {
          { replyTarget = ReplyTarget.Alert(alert.id) }
        } else {
          null
        },
      )
      showIdle -> {
        val screen = snapshot.screen
        // With no screen record in the snapshot there is nothing to build the dashboard from.
        if (screen == null) {
          IdleFallback()
        } else {
          // Rebuild the dashboard when the screen or its playlist assignment changes.
          key(screen.id, snapshot.activePlaylistIds.size, snapshot.manualPlaylistId) {
            // onMinimize sends the whole task to the background instead of finishing the activity.
            IdleDashboardScreen(
              screen = screen,
              idleData = idleData,
              showSendMessage = AppVariant.isInteractive(),
              syncError = snapshot.error,
              onSendMessage = { messageModalOpen = true },
              onPlayPlaylist = onPlayPlaylist,
              onConfigureServer = onConfigureServer,
              onOpenWakeSettings = onOpenWakeSettings,
              onMinimize = { activity?.moveTaskToBack(true) },
              notificationEvents = notificationEvents,
              onReopenNotification = onReopenNotification,
            )
          }
        }
      }
      else -> {
        // Reached only when content is active, prepared and not in SKIP mode.
        NativePlaybackSurface(
          prepared = playbackState.prepared,
          engine = engine,
          creationEnv = creationEnv,
          modifier = Modifier.fillMaxSize(),
        )
      }
    }

    // Children of the Box are drawn in order, so everything after the main content layers on top
    // of it. A loading screen takes the place of the idle alert branch, so the alert goes over it.
    if (alert != null && (!showIdle || loadingPlayback || loadingItems)) {
      AlertFullscreen(
        alert = alert,
        confirmed = alert.id in confirmedAlerts,
        onConfirm = { onConfirmAlert(alert.id) },
        onDismiss = if (AppVariant.isInteractive()) {
          { onDismissAlert(alert.id) }
        } else {
          null
        },
        onReply = if (alert.allowsReply && AppVariant.isInteractive()) {
          { replyTarget = ReplyTarget.Alert(alert.id) }
        } else {
          null
        },
      )
    }

    // Appears only while content is playing. It stops a manually started playlist when one is set
    // and otherwise dismisses scheduled playback.
    if (AppVariant.isInteractive() && hasActiveContent && !showIdle) {
      FloatingActionButton(
        onClick = {
          if (snapshot.manualPlaylistId != null) onStopManualPlaylist() else onDismissPlayback()
        },
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(20.dp),
        containerColor = Color.Black.copy(alpha = 0.65f),
      ) {
        Icon(
          painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
          contentDescription = "Volver al inicio",
          tint = Color.White,
        )
      }
    }

    // Uses the playlist of the engine's current item. It falls back to the only active playlist
    // when the index is out of range or the row has no playlistId, and singleOrNull gives null
    // when zero or several playlists are active.
    val actionPlaylistId = playbackState.items.getOrNull(playbackState.index)?.row?.playlistId
      ?: snapshot.activePlaylistIds.singleOrNull()
    val actionMeta = actionPlaylistId?.let { snapshot.playlistMeta[it] }
    // For example, playlist "p1" in cycle 3 gives "p1:3", so each pass through a playlist is
    // confirmed separately.
    val cycleKey = actionPlaylistId?.let { "$it:${playbackState.cycleNumber}" }
    // Confirmation is offered only from the second cycle on. For "p1" in cycle 2 the button shows
    // until "p1:2" appears in confirmedCycles; in cycle 1 it never shows.
    val showPlaylistConfirm = AppVariant.isInteractive() &&
      !showIdle &&
      actionPlaylistId != null &&
      actionMeta?.requiresReadConfirmation == true &&
      playbackState.cycleNumber > 1 &&
      cycleKey != null &&
      cycleKey !in confirmedCycles
    val showPlaylistReply = AppVariant.isInteractive() &&
      !showIdle &&
      actionPlaylistId != null &&
      actionMeta?.allowsReply == true
    if (actionPlaylistId != null && (showPlaylistConfirm || showPlaylistReply)) {
      // Copied into a non-null val so the click lambdas below capture a String rather than a
      // nullable value.
      val playlistId = actionPlaylistId
      Row(
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        if (showPlaylistConfirm) {
          // playbackState is a delegated property, so the click reads cycleNumber at tap time,
          // which can differ from the cycle that was on screen when the button was drawn.
          Button(
            onClick = { onConfirmPlaylist(playlistId, playbackState.cycleNumber) },
            shape = RoundedCornerShape(999.dp),
          ) {
            Text("Confirmar", maxLines = 1, softWrap = false)
          }
        }
        if (showPlaylistReply) {
          // Padding on an empty Spacer leaves an 8dp gap, which also appears when the reply button
          // is shown alone.
          Spacer(modifier = Modifier.padding(4.dp))
          OutlinedButton(
            onClick = { replyTarget = ReplyTarget.Playlist(playlistId) },
            shape = RoundedCornerShape(999.dp),
          ) {
            Text("Responder", maxLines = 1, softWrap = false)
          }
        }
      }
    }

    // A live incoming message takes precedence; the replayed message shows only when there is
    // none, because the overlay call returns Unit and the elvis branch runs only on null.
    incomingMessage?.let { msg ->
      AdminMessageOverlay(
        body = msg.body,
        onDismiss = onDismissMessage,
      )
    } ?: replayedAdminMessage?.let { body ->
      AdminMessageOverlay(
        body = body,
        onDismiss = onDismissReplayedMessage,
      )
    }

    // The modal needs a non-blank owner id, so tapping send on a screen without an owner opens
    // nothing.
    if (messageModalOpen && AppVariant.isInteractive() && snapshot.screen?.ownerId.orEmpty().isNotBlank()) {
      AdminMessageModal(
        onClose = { messageModalOpen = false },
        onSend = onSendMessage,
      )
    }

    replyTarget?.let { target ->
      val ownerId = snapshot.screen?.ownerId ?: return@let
      ReplyMessageModal(
        onClose = { replyTarget = null },
        onSend = remember(target, onSendReply) {
          val send: suspend (String) -> Boolean = { body ->
            val aid = (target as? ReplyTarget.Alert)?.alertId
            val pid = (target as? ReplyTarget.Playlist)?.playlistId
            onSendReply(body, aid, pid)
          }
          send
        },
      )
    }

    // Drawn last, so the prompt covers every other layer, modals included.
    pendingContentPrompt?.let {
      ContentPendingPromptScreen(
        prompt = it,
        onAccept = onAcceptPendingContent,
      )
    }
  }
}

/**
 * Shown in place of the dashboard when the snapshot has no screen record.
 */
@Composable
private fun IdleFallback() {
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color(0xFF111111)),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = "Sin contenido asignado",
      color = Color.White.copy(alpha = 0.4f),
      fontSize = 20.sp,
    )
  }
}

@Composable
private fun TouchDismissButton(
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  IconButton(onClick = onDismiss, modifier = modifier) {
    Icon(
      painterResource(android.R.drawable.ic_menu_close_clear_cancel),
      contentDescription = "Cerrar",
      tint = Color.White,
    )
  }
}

/**
 * Fills the screen with the alert's colour. The close button exists only when onDismiss is given,
 * and the reply button only when onReply is given.
 */
@Composable
private fun AlertFullscreen(
  alert: AlertRow,
  confirmed: Boolean,
  onConfirm: () -> Unit,
  onDismiss: (() -> Unit)?,
  onReply: (() -> Unit)?,
) {
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(parseHex(alert.color)),
    contentAlignment = Alignment.Center,
  ) {
    if (onDismiss != null) {
      TouchDismissButton(
        onDismiss = onDismiss,
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(12.dp),
      )
    }
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(32.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = alert.message,
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
      // The row is laid out only when there is something to confirm or answer. Note that
      // allowsReply alone can create it even when onReply is null.
      if (alert.requiresReadConfirmation || alert.allowsReply) {
        Row(
          modifier = Modifier.padding(top = 32.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top,
        ) {
          // Before confirmation the button shows; after it, the check-mark text below takes its
          // place.
          if (alert.requiresReadConfirmation && !confirmed) {
            Button(
              onClick = onConfirm,
              shape = RoundedCornerShape(999.dp),
            ) {
              Text("Confirmar", maxLines = 1, softWrap = false)
            }
          }
          if (confirmed && alert.requiresReadConfirmation) {
            Text(
              text = "✓ Confirmado",
              color = Color.White,
              modifier = Modifier.padding(start = 16.dp, top = 12.dp),
            )
          }
          if (onReply != null) {
            Spacer(modifier = Modifier.padding(8.dp))
            OutlinedButton(
              onClick = onReply,
              shape = RoundedCornerShape(999.dp),
              // The theme's blue would hardly show on the alert's red.
              colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) {
              Text("Responder", maxLines = 1, softWrap = false)
            }
          }
        }
      }
    }
  }
}

/**
 * android.graphics.Color.parseColor throws on strings it cannot read, such as an empty string or
 * an unknown name, and runCatching turns that into the fixed red fallback.
 */
private fun parseHex(raw: String): Color {
  return runCatching { Color(android.graphics.Color.parseColor(raw)) }
    .getOrDefault(Color(0xFFDC2626))
}

/**
 * Reuses the admin message modal; only the title differs.
 */
@Composable
private fun ReplyMessageModal(
  onClose: () -> Unit,
  onSend: suspend (String) -> Boolean,
) {
  AdminMessageModal(
    onClose = onClose,
    onSend = onSend,
    title = "Responder",
  )
}

/** What a reply answers: an alert or a playlist. */
sealed class ReplyTarget {
  data class Alert(val alertId: String) : ReplyTarget()
  data class Playlist(val playlistId: String) : ReplyTarget()
}

/**
 * Also used for both loading branches of PlayerScreen, with different texts.
 */
@Composable
fun LoadingScreen(text: String) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Color(0xFF111111)),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    CircularProgressIndicator(color = Color.White)
    Text(text = text, color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(top = 20.dp))
  }
}

/** The admin's message over whatever plays; dismissing it marks it read. */
@Composable
private fun AdminMessageOverlay(
  body: String,
  onDismiss: () -> Unit,
) {
  // Centers the heading, the body and the button inside the shared card.
  ModalCard(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(text = "Mensaje del administrador", color = Color(0xFF93C5FD), fontSize = 18.sp)
    Text(
      text = body,
      color = Color.White,
      fontSize = 30.sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(vertical = 12.dp),
    )
    Button(onClick = onDismiss, shape = RoundedCornerShape(999.dp)) {
      Text("Entendido")
    }
  }
}

/** A card over the dimmed screen: the admin message, the message and reply modals, the settings. */
@Composable
internal fun ModalCard(
  cardModifier: Modifier = Modifier,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  content: @Composable ColumnScope.() -> Unit,
) {
  // The 70% black layer dims the whole screen behind a card that is 70% of the width. cardModifier
  // sits between the card background and the 24dp padding, so anything it adds stays inside the
  // painted card and outside the inner padding.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.7f)),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth(0.7f)
        .background(Color(0xFF1E293B), RoundedCornerShape(20.dp))
        .then(cardModifier)
        .padding(24.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = horizontalAlignment,
      content = content,
    )
  }
}
