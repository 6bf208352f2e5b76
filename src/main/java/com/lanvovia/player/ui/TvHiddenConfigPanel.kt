/*
 * Lays the hidden config out as one scrolling column of sections over a dim scrim: update and
 * watchdog switches, permission rows, the TV remote and the server fields. Stored TV settings flow
 * into local Compose state through collectors that start when the panel opens. The TV actions read
 * that state and the typed fields when they run. The action helper allows one TV action at a time
 * through a shared busy flag, which also disables the buttons, and writes each result to a single
 * status line. Permission rows share a counter whose bump makes every permission check run again.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.util.AppUpdateHelper
import com.lanvovia.player.util.TouchPermissions
import com.lanvovia.player.util.TvPowerController
import kotlinx.coroutines.launch

/**
 * The TV's hidden config menu (opened by repeated OK presses): update, watchdog, wake tests,
 * permissions, the external TV remote panel and the server address. What changes the player goes
 * through the callbacks; the TV remote panel works on [settings] and [tvPower] directly.
 */
@Composable
fun TvHiddenConfigPanel(
    tvWatchdogEnabled: Boolean,
    autoUpdateEnabled: Boolean,
    apiBase: String,
    settings: SettingsStore,
    tvPower: TvPowerController,
    onTvWatchdogEnabledChange: (Boolean) -> Unit,
    onAutoUpdateEnabledChange: (Boolean) -> Unit,
    onTurnOffExternalTv: suspend () -> String,
    onSyncTvConfig: suspend () -> Unit,
    onSaveServerConfig: (baseUrl: String, supabaseKey: String) -> Unit,
    onResetServerConfig: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched here end when the panel leaves the composition, cancelling any TV action
    // still running.
    val scope = rememberCoroutineScope()
    val tvButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    // Handed to the update item and requested on first show, so the remote's focus starts on a
    // button.
    val firstButtonFocus = remember { FocusRequester() }
    val updating = remember { mutableStateOf(false) }
    val updateStatus = remember { mutableStateOf("") }

    // Every permission is read again when a row bumps refreshPerms.
    val refreshPerms = remember { mutableStateOf(0) }
    // Reading the counter here makes a bump recompose the panel, and each of the six checks below
    // is keyed on it, so they all run again.
    val perms = refreshPerms.value
    val installOk = remember(perms) { AppUpdateHelper.canRequestPackageInstalls(context) }
    val notificationsOk = remember(perms) { TouchPermissions.canPostNotifications(context) }
    val fullScreenOk = remember(perms) { TouchPermissions.canUseFullScreenIntent(context) }
    val overlayOk = remember(perms) { TouchPermissions.canDrawOverlays(context) }
    val batteryOk = remember(perms) { TouchPermissions.isIgnoringBatteryOptimizations(context) }
    val exactAlarmsOk = remember(perms) { TouchPermissions.canScheduleExactAlarms(context) }

    // The TV remote panel mirrors the stored TV settings; the IP typed here is saved when used.
    val tvBrand = remember { mutableStateOf(TvBrand.UNKNOWN) }
    // The collector below keeps this equal to the stored TV IP. The draft starts empty, so the
    // stored value is used until something is typed.
    val tvIpStored = remember { mutableStateOf("") }
    val tvIpDraft = remember { mutableStateOf("") }
    val lgClientKey = remember { mutableStateOf("") }
    val lgIpKeycode = remember { mutableStateOf("") }
    val samsungToken = remember { mutableStateOf("") }
    val tvStatus = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // True while the sync runs; here it is read for the sync button's label.
    val syncingConfig = remember { mutableStateOf(false) }
    // Each collector runs while the panel is shown and starts over if a different settings
    // instance is passed.
    LaunchedEffect(settings) { settings.tvBrand.collect(TvBrandCollector(tvBrand)) }
    LaunchedEffect(settings) { settings.tvIp.collect { tvIpStored.value = it } }
    LaunchedEffect(settings) { settings.lgWebOsClientKey.collect(LgClientKeyCollector(lgClientKey)) }
    LaunchedEffect(settings) { settings.lgIpKeycode.collect(LgIpKeycodeCollector(lgIpKeycode)) }
    LaunchedEffect(settings) { settings.samsungTvToken.collect(SamsungTokenCollector(samsungToken)) }
    // requestFocus throws when the requester is not yet attached to a focusable node; runCatching
    // drops that case.
    LaunchedEffect(Unit) { runCatching { firstButtonFocus.requestFocus() } }
    // A blank draft, spaces included, falls back to the stored IP.
    val effectiveIp = tvIpDraft.value.ifBlank { tvIpStored.value }
    // Only LG and Samsung count as network brands; pairing and probing get this flag.
    val networkBrand = tvBrand.value == TvBrand.LG || tvBrand.value == TvBrand.SAMSUNG

    // One TV action at a time; its message goes to the status line.
    fun tvAction(block: suspend () -> String) {
        // A tap while an action is running is dropped; the buttons are also disabled while busy.
        if (busy.value) return
        scope.launch {
            busy.setBusy(true)
            try {
                // The string the action helper returns becomes the status line.
                tvStatus.setStatus(tvRemoteBetaLaunchAction(block))
            } catch (e: Exception) {
                // A failure shows its message, or "fallo" when there is none, instead of
                // propagating.
                tvStatus.setStatus("Error: ${e.message ?: "fallo"}")
            } finally {
                // Cleared in finally so that a failed action does not leave every TV button
                // disabled.
                busy.setBusy(false)
            }
        }
    }

    // Keyed on apiBase, so a new address from the parent replaces whatever was typed; otherwise
    // edits stay local until saved.
    val serverBase = remember(apiBase) { mutableStateOf(apiBase) }
    val serverKey = remember { mutableStateOf("") }

    // A translucent black scrim keeps the player visible behind the panel.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)),
        contentAlignment = Alignment.Center,
    ) {
        // A fixed 600 dp column that scrolls when the sections pass the screen height.
        LazyColumn(
            modifier = Modifier
                .width(600.dp)
                .fillMaxHeight()
                .background(Color(0xFF111827))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { PanelTitle("Configuración") }
            item {
                TvHiddenConfigUpdateItem(
                    firstButtonFocus, installOk, context, scope, apiBase, autoUpdateEnabled,
                    tvButtonPadding, updating, updateStatus,
                )
            }
            item { PanelNote(updateStatus.value) }
            item {
                // The panel holds no copy of this flag, so the label flips only after the parent
                // passes the new value back.
                TvCompactToggleButton(
                    label = "Actualizaciones automáticas: ${if (autoUpdateEnabled) "sí" else "no"}",
                    selected = autoUpdateEnabled,
                    onClick = { onAutoUpdateEnabledChange(!autoUpdateEnabled) },
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvCompactToggleButton(
                    label = "Vigilancia (volver al frente): ${if (tvWatchdogEnabled) "sí" else "no"}",
                    selected = tvWatchdogEnabled,
                    onClick = { onTvWatchdogEnabledChange(!tvWatchdogEnabled) },
                    contentPadding = tvButtonPadding,
                )
            }
            item { TvHiddenConfigBringToFrontItem(context, tvButtonPadding, refreshPerms) }
            item { TvHiddenConfigBootLaunchItem(context, tvButtonPadding) }

            item { PanelTitle("Permisos") }
            item { TvNotificationsPermissionRowContent(notificationsOk, tvButtonPadding, context, refreshPerms) }
            item { TvFullScreenPermissionRowContent(fullScreenOk, tvButtonPadding, context, refreshPerms) }
            item { TvOverlayPermissionRowContent(overlayOk, tvButtonPadding, context, refreshPerms) }
            item { TvBatteryPermissionRowContent(batteryOk, tvButtonPadding, context, refreshPerms) }
            item { TvExactAlarmPermissionRowContent(exactAlarmsOk, tvButtonPadding, context, refreshPerms) }
            item { TvOpenAppDetailsRowContent(context, tvButtonPadding, refreshPerms) }
            item { TvHiddenConfigRefreshPermsItem(tvButtonPadding, refreshPerms) }

            item { PanelTitle("Mando de la TV (beta)") }
            item {
                TvActionButton(
                    label = "Marca: ${tvBrand.value.displayName}",
                    containerColor = Color(0xFF374151),
                    onClick = {
                        scope.launch {
                            // Reads the current power config and writes it back with only the
                            // brand changed, so the MAC address and IP stay as stored.
                            val cfg = settings.tvPowerConfigSnapshot()
                            // The next brand is taken from the panel's mirrored value; the label
                            // updates once the tvBrand collector sees the saved brand.
                            settings.setTvPowerConfig(cfg.macAddress, tvBrand.readTvBrand().next(), cfg.ip)
                        }
                    },
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                // The label shows the stored IP, or a dash when none is saved, above the draft
                // being typed.
                PanelField("IP de la TV (guardada: ${tvIpStored.readTvIpStored().ifBlank { "—" }})", tvIpDraft.value) {
                    tvIpDraft.value = it
                }
            }
            item {
                // Edits stay in local state; pairing, probing and the state query read it when
                // they run.
                PanelField("Código IP Control (LG)", lgIpKeycode.value) { lgIpKeycode.value = it }
            }
            item {
                TvActionButton(
                    label = "Emparejar",
                    containerColor = Color(0xFF0369A1),
                    onClick = {
                        tvAction {
                            // Gets both the draft and stored IP states along with the resolved
                            // effectiveIp, plus the brand and credential states.
                            pairTvFromPanel(
                                networkBrand, effectiveIp, tvPower, settings, tvIpDraft, tvIpStored,
                                tvBrand, lgIpKeycode, samsungToken,
                            )
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvActionButton(
                    label = "Probar conexión",
                    containerColor = Color(0xFF0369A1),
                    onClick = {
                        tvAction {
                            probeTvFromPanel(
                                networkBrand, effectiveIp, tvPower, settings, tvIpDraft, tvIpStored,
                                tvBrand, lgIpKeycode, samsungToken,
                            )
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvActionButton(
                    label = "Consultar estado",
                    containerColor = Color(0xFF0369A1),
                    onClick = {
                        tvAction {
                            // Unlike pairing and probing, the query also gets the LG client key
                            // and gets no brand.
                            tvRemoteBetaQueryState(
                                effectiveIp, tvIpDraft, tvIpStored, lgClientKey, lgIpKeycode, settings, tvPower,
                            )
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvActionButton(
                    label = "Apagar TV",
                    containerColor = Color(0xFF991B1B),
                    onClick = {
                        tvAction {
                            // The parent's turn-off callback is handed in with the IP states.
                            tvRemoteBetaTurnOffAction(effectiveIp, tvIpDraft, tvIpStored, settings, onTurnOffExternalTv)
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvActionButton(
                    label = if (syncingConfig.value) "Sincronizando…" else "Sincronizar config del panel",
                    containerColor = Color(0xFF0F766E),
                    onClick = {
                        scope.launch {
                            // Runs outside tvAction, so the busy guard there does not apply; busy
                            // and syncingConfig are handed to syncTvConfig instead, and the button
                            // is disabled while another action is running.
                            syncTvConfig(busy, syncingConfig, tvStatus, onSyncTvConfig, tvBrand, tvIpStored)
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvActionButton(
                    label = "Borrar credenciales",
                    containerColor = Color(0xFF374151),
                    onClick = {
                        scope.launch {
                            // Also launched directly, without the busy guard; it gets the
                            // credential states and the status line.
                            tvRemoteBetaClearCredentials(settings, lgClientKey, lgIpKeycode, samsungToken, tvStatus)
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tvButtonPadding,
                )
            }
            // A single status line shared by the TV actions, the sync and the credential clearing.
            item { PanelNote(tvStatus.value) }

            item { PanelTitle("Servidor") }
            item { PanelField("Dirección del servidor", serverBase.value) { serverBase.value = it } }
            // Starts empty each time the panel opens.
            item { PanelField("Clave (vacía: se mantiene)", serverKey.value) { serverKey.value = it } }
            item {
                // Both fields go to the parent as typed, with no trimming or check here.
                TvActionButton(
                    label = "Guardar servidor",
                    containerColor = Color(0xFF0F766E),
                    onClick = { onSaveServerConfig(serverBase.value, serverKey.value) },
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                // Resetting does not clear the typed address unless the parent then passes a
                // different apiBase.
                TvActionButton(
                    label = "Servidor por defecto",
                    containerColor = Color(0xFF374151),
                    onClick = onResetServerConfig,
                    contentPadding = tvButtonPadding,
                )
            }
            item {
                TvActionButton(
                    label = "Cerrar",
                    containerColor = Color(0xFF991B1B),
                    onClick = onClose,
                    contentPadding = tvButtonPadding,
                )
            }
        }
    }
}

/**
 * Section heading; the top padding separates it from the section above.
 */
@Composable
private fun PanelTitle(text: String) {
    Text(
        text,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp),
    )
}

@Composable
private fun PanelNote(text: String) {
    // Blank text draws nothing, so an empty status leaves no text line.
    if (text.isNotBlank()) Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
}

@Composable
private fun PanelField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
