/*
 * Renders the player's screen from the phase and sync snapshot of an activity-scoped view model,
 * and stacks optional overlays on top of it inside one black full-screen box. Two local flags, one
 * for settings and one for the wake dialog, are shared between the phase screen and the overlays;
 * either side can set them. The screen builders pass view-model methods down as callbacks, so user
 * actions go back to the view model, and the result returns here as new state. Pairing, message
 * and settings layouts are private helpers used only by this content.
 */
package com.lanvovia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvovia.player.ui.LoadingScreen
import com.lanvovia.player.ui.ModalCard
import com.lanvovia.player.ui.PlayerScreen
import com.lanvovia.player.ui.TouchOnboardingScreen
import com.lanvovia.player.ui.TouchWakeSettingsDialog
import com.lanvovia.player.ui.TvHiddenConfigPanel
import com.lanvovia.player.util.TouchPermissions
import kotlinx.coroutines.launch

/**
 * The activity's content: by the view model's phase the server entry, the touch onboarding, the
 * pairing code of an unpaired screen, the error, or the player; over it the hidden config (TV),
 * the TV auto-update prompt, the touch wake dialog and the settings panel.
 */
@Composable
fun MainScreenContent(
    activity: MainActivity,
    onTvWatchdogEnabledChange: (Boolean) -> Unit,
    onAutoUpdateEnabledChange: (Boolean) -> Unit,
    onTouchSignageModeChange: (Boolean) -> Unit,
    onTestTouchWake: () -> Unit,
    onSimulatePdiShow: () -> Unit,
    onRefreshScreenContent: suspend () -> Unit,
) {
    // The view model is keyed to the activity's store, not this composable's, so it survives
    // recomposition and is the same instance for any code that asks with that owner.
    val vm: PlayerViewModel = viewModel(viewModelStoreOwner = activity)
    val phase by vm.phase.collectAsState()
    // Each change of phase or snapshot recomposes this function, so every branch below reads the
    // latest values.
    val snapshot by vm.syncState.collectAsState()
    // Kept with remember only, so both flags last only as long as this composition and start false
    // when it is recreated.
    var settingsOpen by remember { mutableStateOf(false) }
    var wakeDialogOpen by remember { mutableStateOf(false) }

    // Children of the box draw in order, so later overlays sit above earlier ones: phase screen,
    // then TV hidden config, auto-update prompt, settings panel, and wake dialog last.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        when (phase) {
            AppPhase.LOADING -> LoadingScreen(text = "Conectando…")
            // Without a server address the settings panel below asks for one.
            AppPhase.CONFIG -> Unit
            AppPhase.ONBOARDING -> TouchOnboardingScreen(onComplete = vm::completeTouchOnboarding)
            // The snapshot's own code wins; the screen record's code is the fallback, and if both
            // are null the screen shows a placeholder.
            AppPhase.PAIRING -> PairingScreen(code = snapshot.pairingCode ?: snapshot.screen?.pairingCode)
            // A null error gives an empty body rather than hiding the text; the single action only
            // raises the settings flag, and the panel below then shows.
            AppPhase.ERROR -> MessageScreen(
                title = "Sin conexión con el servidor",
                body = snapshot.error.orEmpty(),
                action = "Configurar servidor",
                onAction = { settingsOpen = true },
            )
            AppPhase.PLAYING -> {
                // Evaluated once per composition and captured by the two send lambdas, so messages
                // and replies go with an empty owner id while the snapshot has no screen.
                val ownerId = snapshot.screen?.ownerId.orEmpty()
                // The collectAsState calls in this argument list run only while the PLAYING branch
                // is composed, so these flows are collected only during playback.
                PlayerScreen(
                    snapshot = snapshot,
                    engine = vm.playlistEngine,
                    idleData = vm.idleDashboard.collectAsState().value,
                    incomingMessage = vm.incomingMessage.collectAsState().value,
                    replayedAdminMessage = vm.replayedAdminMessage.collectAsState().value,
                    notificationEvents = vm.screenNotifications.collectAsState().value,
                    confirmedAlerts = vm.confirmedAlerts.collectAsState().value,
                    confirmedCycles = vm.confirmedCycles.collectAsState().value,
                    dismissedAlertIds = vm.dismissedAlertIds.collectAsState().value,
                    suppressedAlertIds = vm.suppressedAlertIds.collectAsState().value,
                    forceIdleDashboard = vm.forceIdleDashboard.collectAsState().value,
                    pendingContentPrompt = vm.pendingContentPrompt.collectAsState().value,
                    onAcceptPendingContent = vm::acceptPendingContent,
                    onDismissMessage = vm::dismissIncomingMessage,
                    onDismissReplayedMessage = vm::dismissReplayedAdminMessage,
                    onReopenNotification = vm::reopenNotification,
                    onSendMessage = { vm.sendMessageToAdmin(it, ownerId) },
                    onPlayPlaylist = vm::playManualPlaylist,
                    onStopManualPlaylist = vm::stopManualPlaylist,
                    onDismissPlayback = vm::dismissPlaybackToDashboard,
                    onDismissAlert = vm::dismissAlert,
                    onConfirmAlert = vm::confirmAlertRead,
                    onConfirmPlaylist = vm::confirmPlaylistRead,
                    onSendReply = { body, alertId, playlistId -> vm.sendReply(ownerId, body, alertId, playlistId) },
                    onConfigureServer = { settingsOpen = true },
                    onOpenWakeSettings = { wakeDialogOpen = true },
                    server = vm.playerConfig.collectAsState(null).value,
                )
            }
        }

        // The TV check comes first, so on other variants the hidden-config flow is never
        // collected.
        if (AppVariant.isTv() && vm.hiddenConfigOpen.collectAsState().value) {
            TvHiddenConfigPanel(
                tvWatchdogEnabled = vm.tvWatchdogEnabled.collectAsState().value,
                autoUpdateEnabled = vm.autoUpdateEnabled.collectAsState().value,
                apiBase = vm.config?.apiBase.orEmpty(),
                settings = vm.settings,
                tvPower = vm.tvPower,
                onTvWatchdogEnabledChange = onTvWatchdogEnabledChange,
                onAutoUpdateEnabledChange = onAutoUpdateEnabledChange,
                onTurnOffExternalTv = vm::turnOffExternalTvForUi,
                onSyncTvConfig = vm::refreshTvPowerConfig,
                onSaveServerConfig = vm::saveServerConfig,
                onResetServerConfig = vm::resetServerConfig,
                onClose = CloseHiddenConfigAction(vm),
            )
        }
        // No variant check here: the prompt shows on any variant whose view model raises this
        // flag. The bottom-aligned modifier replaces the message's default full-screen size, so it
        // appears as a card over the player.
        if (vm.showTvAutoUpdatePrompt.collectAsState().value) {
            MessageScreen(
                title = "¿Activar las actualizaciones automáticas?",
                body = "El reproductor instalará solo las nuevas versiones.",
                action = "Activar",
                onAction = AcceptTvAutoUpdateAction(vm),
                secondAction = "Ahora no",
                onSecondAction = DeclineTvAutoUpdateAction(vm),
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
            )
        }
        // During CONFIG the panel stays open whatever the flag says. Its Close button only clears
        // the flag, so in that phase the panel goes away only when the phase changes, for example
        // after a save.
        if (settingsOpen || phase == AppPhase.CONFIG) {
            SettingsPanel(
                signageMode = vm.touchSignageMode.collectAsState().value,
                onSave = { base, key ->
                    vm.saveServerConfig(base, key)
                    settingsOpen = false
                },
                onReset = {
                    vm.resetServerConfig()
                    settingsOpen = false
                },
                onTouchSignageModeChange = onTouchSignageModeChange,
                onOpenWakeSettings = { wakeDialogOpen = true },
                onTestTouchWake = onTestTouchWake,
                onSimulatePdiShow = onSimulatePdiShow,
                onRefreshScreenContent = onRefreshScreenContent,
                onClose = { settingsOpen = false },
            )
        }
        // The flag can be raised from the player or from the settings panel, but the dialog shows
        // only on touch; elsewhere a raised flag draws nothing.
        if (wakeDialogOpen && AppVariant.isTouch()) {
            TouchWakeSettingsDialog(
                current = vm.touchWakeMode.collectAsState().value,
                onSelect = SetTouchWakeModeAction(vm),
                onDismiss = { wakeDialogOpen = false },
                onOpenPermissions = { TouchPermissions.openAppDetails(activity) },
            )
        }
    }
}

@Composable
private fun PairingScreen(code: String?) {
    // Fills the screen on its own dark backdrop and centres the three texts both ways.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Código de vinculación", color = Color(0xFF93C5FD), fontSize = 24.sp)
        // Six dots stand in while no code is known, so the layout keeps the size of a real code.
        Text(
            text = code ?: "······",
            color = Color.White,
            fontSize = 96.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 24.dp),
        )
        Text(
            "Introduce este código en el panel para vincular la pantalla.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Serves as a full-screen error and as a bottom prompt, depending on the modifier the caller
 * passes.
 */
@Composable
private fun MessageScreen(
    title: String,
    body: String,
    action: String,
    onAction: () -> Unit,
    secondAction: String? = null,
    onSecondAction: () -> Unit = {},
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Background and padding are chained after the caller's modifier, so a caller that sets only
    // alignment and padding still gets the rounded, nearly opaque backdrop.
    Column(
        modifier = modifier.background(Color(0xF20F172A), RoundedCornerShape(20.dp)).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(body, color = Color.White.copy(alpha = 0.8f), fontSize = 20.sp, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = onAction) { Text(action) }
            // With no second label, only the primary button shows, and onSecondAction is never
            // reached.
            secondAction?.let { OutlinedButton(onClick = onSecondAction) { Text(it) } }
        }
    }
}

/** The server entry, with the variant's own settings: signage and wake on touch, PDI show test. */
@Composable
private fun SettingsPanel(
    signageMode: Boolean,
    onSave: (baseUrl: String, supabaseKey: String) -> Unit,
    onReset: () -> Unit,
    onTouchSignageModeChange: (Boolean) -> Unit,
    onOpenWakeSettings: () -> Unit,
    onTestTouchWake: () -> Unit,
    onSimulatePdiShow: () -> Unit,
    onRefreshScreenContent: suspend () -> Unit,
    onClose: () -> Unit,
) {
    // Both fields start empty each time the panel enters composition; they are not filled from the
    // saved config.
    var base by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    // The scope is cancelled when the panel leaves composition, so a refresh still running stops
    // when Close or Save removes the panel.
    val scope = rememberCoroutineScope()
    // The scroll state is remembered with the panel, so the card keeps its position across
    // recompositions while the touch rows make it long.
    ModalCard(cardModifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("Servidor", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = base, onValueChange = { base = it }, label = { Text("Dirección") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = key, onValueChange = { key = it }, label = { Text("Clave") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Save needs a non-blank address; the key may be empty and is passed as typed.
            Button(enabled = base.isNotBlank(), onClick = { onSave(base, key) }) { Text("Guardar") }
            OutlinedButton(onClick = onReset) { Text("Servidor por defecto") }
        }
        // The signage switch shows the value passed in and reports each toggle upward; it changes
        // nothing itself until the caller updates signageMode.
        if (AppVariant.isTouch()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Modo cartelería", color = Color.White, modifier = Modifier.padding(end = 12.dp))
                Switch(checked = signageMode, onCheckedChange = onTouchSignageModeChange)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onOpenWakeSettings) { Text("Encendido por aviso") }
                OutlinedButton(onClick = onTestTouchWake) { Text("Probar encendido") }
            }
        }
        // Only the PDI variant gets the simulated-show button; TV gets neither this row nor the
        // touch rows.
        if (AppVariant.isPdi()) {
            OutlinedButton(onClick = onSimulatePdiShow) { Text("Simular aviso PDI") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The suspend refresh can't run in a click handler directly, so it is launched in the
            // panel's scope; each click starts a new coroutine.
            OutlinedButton(onClick = { scope.launch { onRefreshScreenContent() } }) { Text("Actualizar contenido") }
            OutlinedButton(onClick = onClose) { Text("Cerrar") }
        }
    }
}
