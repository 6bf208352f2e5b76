/*
 * Draws one permission as a row: the name on the left, then a green tick or an amber "Pendiente"
 * mark, then a button reading "Conceder" or "Revisar" by state. The same onFix runs in either
 * case.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One permission in the hidden config: its name, whether it is granted, and a button to its settings. */
@Composable
internal fun TvPermissionRow(
    label: String,
    ok: Boolean,
    padding: PaddingValues,
    onFix: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes the width left after the status text and the 150 dp button, so long
        // names wrap instead of pushing the button out.
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(
            if (ok) "✓" else "Pendiente",
            color = if (ok) Color(0xFF6EE7B7) else Color(0xFFFBBF24),
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        TvActionButton(
            label = if (ok) "Revisar" else "Conceder",
            containerColor = Color(0xFF374151),
            onClick = onFix,
            modifier = Modifier.width(150.dp),
            contentPadding = padding,
        )
    }
}
