/*
 * Lays out a news post's title and trimmed body as a top-aligned column, sizing both from the
 * box's height and width. The body font comes from an area-fill estimate. The title font is
 * derived from the body font, line caps step up with height, and both texts end in an ellipsis
 * when cut.
 */
package com.lanvovia.player.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.player.data.model.NewsPostRow

import kotlin.math.sqrt

/**
 * Use inside [androidx.compose.foundation.layout.BoxWithConstraints] so title + body fit the cell:
 * font sizes and visible lines are derived from the available height and width.
 */
@Composable
internal fun BoxWithConstraintsScope.NewsWidgetViewContent(row: NewsPostRow, baseFontSize: Int, textColor: Color) {
    val hDp = maxHeight.value
    // Width is kept at 1 or more so the area estimate below stays positive.
    val wDp = maxWidth.value.coerceAtLeast(1f)

    val body = row.body.trim()
    // A floor of 40 characters keeps a short or empty body from producing a huge font and avoids
    // dividing by zero.
    val chars = body.length.coerceAtLeast(40)
    // Size the body so the text roughly fills the available area.
    val areaFactor = 0.72f
    val avgCharW = 0.68f
    // Solves area = chars × charWidth × size² for size. For example, 200×300 dp with 100 chars
    // gives sqrt(43200 / 68) ≈ 25.2.
    val fitFromArea = sqrt((areaFactor * hDp * wDp) / (chars * avgCharW))
    val minVisual = baseFontSize * 0.90f
    // coerceIn runs last, so the 20–72 range wins over the base-font floor even when the base font
    // is larger.
    val bodyFontSize = fitFromArea.coerceAtLeast(minVisual).coerceIn(20f, 72f)

    // In the example above, the title becomes 25.2 × 1.2 ≈ 30.2, which already lies within 24–84.
    val titleFontSize = (bodyFontSize * 1.20f)
        .coerceAtLeast(baseFontSize * 1.15f)
        .coerceIn(24f, 84f)

    val titleMaxLines = when {
        hDp < 160f -> 2
        hDp < 260f -> 3
        else -> 4
    }
    val bodyMaxLines = when {
        hDp < 160f -> 3
        hDp < 240f -> 6
        hDp < 360f -> 10
        else -> 16
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = row.title,
            color = textColor,
            fontSize = titleFontSize.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            lineHeight = (titleFontSize * 1.15f).sp,
            modifier = Modifier.fillMaxWidth(),
            maxLines = titleMaxLines,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height((titleFontSize * 0.35f).coerceIn(8f, 20f).dp))
        // weight(1f) gives the body whatever height the title and spacer leave.
        Text(
            text = body,
            color = textColor.copy(alpha = 0.92f),
            fontSize = bodyFontSize.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = (bodyFontSize * 1.28f).sp,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            maxLines = bodyMaxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
