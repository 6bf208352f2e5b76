package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Common frame every widget shares: full-size box with the widget's
 * background fill, rounded-rect clip matching `borderRadius`, and
 * optional padding. The widget JSON's `background`, `padding`, and
 * `borderRadius` keys are all optional and fall back to defaults.
 */
@Composable
fun WidgetFrame(
    widget: JsonObject,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    applyPadding: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // Missing or negative radii already come back as 0, which gives square corners.
    val radius = widgetBorderRadius(widget)
    // Padding is applied last, so it insets only the content while the clip and fill cover the
    // padded area. The caller's modifier sits outside the fill.
    Box(
        modifier = modifier
            .fillMaxSize()
            // Clip before the background so the fill follows the rounded corners.
            .clip(RoundedCornerShape(radius.dp))
            .background(widgetBg(widget))
            .then(if (applyPadding) Modifier.padding(widgetPadding(widget)) else Modifier),
        contentAlignment = contentAlignment,
        content = content,
    )
}
