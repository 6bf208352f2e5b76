/*
 * Shows a scrollable setup screen listing the permissions and settings the player relies on, each
 * as a card with a status badge and a button that opens the matching system dialog or settings
 * page. The six status flags are cached with remember keyed on a single refresh counter, and every
 * button handler increments that counter so all checks run again on the next recomposition. The
 * auto-update switch is kept in local state and leaves the screen only through onComplete, which
 * both bottom buttons call with the current switch value.
 */
package com.lanvovia.player.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.util.AppUpdateHelper
import com.lanvovia.player.util.TouchPermissions
import com.lanvovia.player.util.TouchWakeAccessibilityService

@Composable
fun TouchOnboardingScreen(
    onComplete: (autoUpdateEnabled: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scroll = rememberScrollState()
    // Used only as a key: its value is never shown, and each increment invalidates all six
    // remember(refresh) blocks below at once.
    var refresh by remember { mutableStateOf(0) }
    // Starts enabled; remember keeps it across recompositions but not across a configuration
    // change such as rotation, where it resets to true.
    var autoUpdateEnabled by remember { mutableStateOf(true) }

    // The result callback ignores the granted boolean and just bumps the counter, so notifOk is
    // read again from the system instead of trusted from the dialog.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refresh++ }

    // Each check runs on first composition and again only when refresh changes; for example, after
    // one button press refresh goes from 0 to 1 and all six lambdas re-run in that recomposition.
    val notifOk = remember(refresh) { TouchPermissions.canPostNotifications(context) }
    // Computed on every API level, though its card is only shown from API 34.
    val fullScreenOk = remember(refresh) { TouchPermissions.canUseFullScreenIntent(context) }
    val overlayOk = remember(refresh) { TouchPermissions.canDrawOverlays(context) }
    val batteryOk = remember(refresh) { TouchPermissions.isIgnoringBatteryOptimizations(context) }
    val installUpdatesOk = remember(refresh) { AppUpdateHelper.canRequestPackageInstalls(context) }
    val accessibilityOk = remember(refresh) { TouchWakeAccessibilityService.isEnabled(context) }

    // Padding is applied after verticalScroll, so the 32dp margin scrolls with the content rather
    // than staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A))
            .verticalScroll(scroll)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = "Player GVT Touch",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Activa estos permisos para recibir avisos, listas y actualizaciones automáticas.",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 12.dp),
        )

        Spacer(Modifier.height(28.dp))

        OnboardingStep(
            title = "1. Notificaciones",
            body = "Permite que Android avise y abra la app cuando llegue contenido nuevo.",
            granted = notifOk,
            onOpenSettings = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so only there
                    // can the system dialog be requested.
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Below API 33 there is no dialog to launch, so the button only re-reads the
                    // current notification state.
                    refresh++
                }
            },
        )

        Spacer(Modifier.height(16.dp))

        OnboardingStep(
            title = "2. Mostrar sobre otras apps",
            body =
                "Imprescindible en muchas tablets (Xiaomi, Samsung…). " +
                "En Ajustes, activa «Mostrar sobre otras apps» para Player GVT Touch.",
            granted = overlayOk,
            onOpenSettings = {
                TouchPermissions.openOverlaySettings(context)
                refresh++
            },
        )

        Spacer(Modifier.height(16.dp))

        OnboardingStep(
            title = "3. Instalar actualizaciones",
            body =
                "Permite instalar apps desconocidas para esta aplicación. " +
                "Necesario para actualizar el player desde el panel sin reinstalar manualmente.",
            granted = installUpdatesOk,
            onOpenSettings = {
                AppUpdateHelper.openUnknownSourcesSettings(context)
                refresh++
            },
        )

        Spacer(Modifier.height(16.dp))

        OnboardingStep(
            title = "5. Accesibilidad (paneles interactivos)",
            body =
                "Imprescindible en pantallas Abalar/CVTE con sleep de firmware. " +
                "Activa «Player GVT Touch» en Ajustes → Accesibilidad para simular el toque que enciende la pantalla.",
            granted = accessibilityOk,
            onOpenSettings = {
                TouchWakeAccessibilityService.openSettings(context)
                refresh++
            },
        )

        Spacer(Modifier.height(16.dp))

        // Built inline with the same background and padding as OnboardingStep because this card
        // holds a Switch instead of a status badge and settings button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.05f))
                .padding(20.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the texts the width left after the Switch, so long text wraps
                // instead of pushing the Switch off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "4. Actualizaciones automáticas",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text =
                            "Sin pulsar OK cuando el panel envía «Actualizar app» (Android 12+). " +
                                "No se actualiza sola al subir APKs.",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Only changes local state; nothing is saved here, and the value reaches the
                // caller only when a bottom button is pressed.
                Switch(
                    checked = autoUpdateEnabled,
                    onCheckedChange = { autoUpdateEnabled = it },
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // From API 34 the user grants full-screen intents, without which new content can't open
        // the app; this step comes in there, ahead of the ones numbered one higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            OnboardingStep(
                title = "5. Pantalla completa",
                body = "Permite que el contenido nuevo abra la app a pantalla completa.",
                granted = fullScreenOk,
                onOpenSettings = {
                    TouchPermissions.openFullScreenIntentSettings(context)
                    refresh++
                },
            )

            Spacer(Modifier.height(16.dp))
        }

        // The number in the title depends on whether the full-screen card above was shown: 6 on
        // API 34 and up, 5 below.
        OnboardingStep(
            title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                "6. Desactivar optimización de batería"
            } else {
                "5. Desactivar optimización de batería"
            },
            body = "Evita que Android cierre la app cuando la pantalla lleva un rato apagada.",
            granted = batteryOk,
            onOpenSettings = {
                TouchPermissions.openBatterySettings(context)
                refresh++
            },
        )

        Spacer(Modifier.height(16.dp))

        // granted is null because there is no check for auto-start. The step therefore
        // shows no badge, and its button always reads "Conceder permiso".
        OnboardingStep(
            title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                "7. Inicio automático (opcional)"
            } else {
                "6. Inicio automático (opcional)"
            },
            body = "En Xiaomi, Huawei, Samsung, etc., permite el inicio automático en Ajustes > Apps.",
            granted = null,
            onOpenSettings = {
                TouchPermissions.openAppDetails(context)
                refresh++
            },
        )

        Spacer(Modifier.height(28.dp))

        // Calls onComplete without looking at any granted flag, so the user can continue with
        // steps still pending.
        Button(
            onClick = { onComplete(autoUpdateEnabled) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Continuar")
        }

        // Has the same effect as the Continuar button; both pass the current switch value to
        // onComplete, and only the label and style differ.
        OutlinedButton(
            onClick = { onComplete(autoUpdateEnabled) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text("Omitir por ahora")
        }
    }
}

/**
 * Draws one onboarding card: a title with an optional status badge, a description, and a button
 * that runs onOpenSettings. A null granted means the state cannot be checked, which hides the
 * badge.
 */
@Composable
private fun OnboardingStep(
    title: String,
    body: String,
    granted: Boolean?,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.05f))
            .padding(20.dp),
    ) {
        // SpaceBetween pushes the badge to the right edge of the card, and Top keeps it level with
        // the first line of a title that wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Three-way choice on the nullable flag: true shows a green check, false an amber
            // "Pendiente", and null draws nothing.
            when (granted) {
                true -> Text("✓", color = Color(0xFF6EE7B7), fontSize = 18.sp)
                false -> Text("Pendiente", color = Color(0xFFFBBF24), fontSize = 12.sp)
                null -> Unit
            }
        }
        Text(
            text = body,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        Button(
            onClick = onOpenSettings,
            modifier = Modifier.padding(top = 12.dp),
        ) {
            // Only a confirmed grant switches the label to "Revisar"; both false and null keep
            // "Conceder permiso".
            Text(if (granted == true) "Revisar" else "Conceder permiso")
        }
    }
}
