/*
 * Renders a full-screen prompt for a PendingContentPrompt: its headline and detail, a fixed
 * instruction, a reminder counter once reminders have played, and a Ver button. The screen keeps
 * no state of its own and redraws from whatever prompt it is given. The button hands clicks
 * straight to the caller's onAccept, and its color follows the prompt kind.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.player.data.PendingContentKind
import com.lanvovia.player.data.PendingContentPrompt

/** Aviso de contenido pendiente con un botón para mostrarlo. */
@Composable
fun ContentPendingPromptScreen(
    prompt: PendingContentPrompt,
    onAccept: () -> Unit,
) {
    // Because this when is used as an expression, it must cover every kind, so a new
    // PendingContentKind value needs its own branch here before the file compiles.
    val accent = when (prompt.kind) {
        PendingContentKind.ALERT -> Color(0xFFDC2626)
        PendingContentKind.PLAYLIST -> Color(0xFF0369A1)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F172A)),
        contentAlignment = Alignment.Center,
    ) {
        // The card spans 88% of the screen width and is centred by the surrounding Box, while its
        // children stack from the top.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .background(Color(0xFF1E293B), shape = RoundedCornerShape(24.dp))
                .padding(horizontal = 36.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = prompt.headline,
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = prompt.detail,
                modifier = Modifier.padding(top = 16.dp),
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Enciende la pantalla y pulsa Ver para mostrar el contenido enviado.",
                modifier = Modifier.padding(top = 20.dp),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // The counter stays hidden while remindersPlayed is zero or below. For example, 2
            // shows "Recordatorio 2 de 3". The total of 3 is fixed in the text and is not read
            // from the prompt.
            if (prompt.remindersPlayed > 0) {
                Text(
                    text = "Recordatorio ${prompt.remindersPlayed} de 3",
                    modifier = Modifier.padding(top = 12.dp),
                    color = Color(0xFFFBBF24),
                    fontSize = 13.sp,
                )
            }

            // Here fillMaxWidth fills the card's inner width, which is what remains after its 36dp
            // horizontal padding.
            Button(
                onClick = onAccept,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 36.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                // The label sets its own fixed color instead of using the button's default content
                // color.
                Text("Ver", color = Color(0xFF0A0A14), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
