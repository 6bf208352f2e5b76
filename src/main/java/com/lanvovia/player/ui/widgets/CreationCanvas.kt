/*
 * The creation's content is remembered per creation and env and laid out at its design size in dp.
 * A graphics layer then scales only the drawing, so layout inside the creation never sees the
 * screen size.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.lanvovia.player.data.model.CreationDoc

/** Draws a creation at its own size, scaled to fit the space it gets and centred in it. */
@Composable
fun CreationCanvas(creation: CreationDoc, env: CreationRenderEnv, modifier: Modifier = Modifier) {
    val content = remember(creation, env) { CreationCanvasContent(creation, env) }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The smaller ratio keeps the whole design visible: 1920 by 1080 in a 960 by 600 box gives
        // min(0.5, 0.56) = 0.5.
        val scale = minOf(maxWidth / creation.width.dp, maxHeight / creation.height.dp)
        Box(
            Modifier
                .requiredSize(creation.width.dp, creation.height.dp)
                .graphicsLayer(scaleX = scale, scaleY = scale),
        ) {
            content()
        }
    }
}
