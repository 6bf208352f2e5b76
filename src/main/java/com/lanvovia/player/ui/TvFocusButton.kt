/*
 * Draws Material 3 buttons that react to D-pad focus. TvActionButton hands its own interaction
 * source to Button, reads focus back from it as state, and uses that to set scale, minimum height,
 * border, background and label style. TvCompactToggleButton only maps its selected flag to a
 * container color and passes everything else to TvActionButton.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// TV-friendly button: it scales up, lightens and grows a bright ring when it
// receives focus.
private val TvFocusShape = RoundedCornerShape(8.dp)
private val TvFocusRing = Color(0xFFFBBF24)
private val TvIdleRing = Color.White.copy(alpha = 0.14f)

@Composable
fun TvActionButton(
    label: String,
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
) {
    // Remembered so the same source, and the focus state it tracks, survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    // Becomes true when the Button, which shares this source, gains focus, and each change
    // recomposes this function.
    val focused by interaction.collectIsFocusedAsState()
    // Focused background sits 28% of the way from the given color toward white.
    val bg = if (focused) lerp(containerColor, Color.White, 0.28f) else containerColor
    // The scale modifier leaves layout size alone, so the 5% growth draws over neighbours. While
    // disabled, the background ignores focus and shows the base color at 45% opacity.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().scale(if (focused) 1.05f else 1f).heightIn(
            min = if (focused) 44.dp else 38.dp
        ).border(
            width = if (focused) 4.dp else 1.dp,
            color = if (focused) TvFocusRing else TvIdleRing,
            shape = TvFocusShape,
        ),
        shape = TvFocusShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            disabledContainerColor = containerColor.copy(alpha = 0.45f),
        ),
        contentPadding = contentPadding,
        interactionSource = interaction,
    ) {
        Text(
            label,
            fontSize = if (focused) 15.sp else 14.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Always enabled and full width, since modifier and enabled keep their defaults.
 */
@Composable
fun TvCompactToggleButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
) {
    // Selected changes only the base color, and focus lightening still applies on top of it.
    val containerColor = Color(if (selected) 0xFF166534L else 0xFF374151L)
    TvActionButton(
        label = label,
        containerColor = containerColor,
        onClick = onClick,
        contentPadding = contentPadding,
    )
}
