package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NewsCard(blocks: DashboardBlocks, modifier: Modifier = Modifier, compact: Boolean = false) {
    ThemedCard(blocks.theme.colors, modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(blocks.labels.news, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
            // newsIdx is zero-based, so the first of three items shows "1/3"; with one item or
            // none the counter is hidden.
            if (blocks.newsTotal > 1) Text("${blocks.newsIdx + 1}/${blocks.newsTotal}", color = blocks.theme.colors.textMuted, fontSize = 11.sp)
        }
        // When currentNews is null, only the noNews label is shown below the header.
        blocks.currentNews?.let { item ->
            Row(Modifier.padding(top = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // En modo compacto se omite la imagen lateral.
                if (!compact && !item.imageUrl.isNullOrBlank()) {
                    SafeAsyncImage(item.imageUrl, Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)), ContentScale.Crop, blocks.theme.colors.textMuted)
                    Spacer(Modifier.width(12.dp))
                }
                // The weight takes the width left after the fixed 120dp image and the 12dp gap, so
                // long titles are cut with an ellipsis instead of pushing the image out.
                Column(Modifier.weight(1f)) {
                    if (item.pinned) {
                        // The 999dp radius is larger than half the label's height, so the corners
                        // round into a pill shape.
                        Text(
                            blocks.labels.featured,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFFF59E0B).copy(alpha = 0.2f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color(0xFFFCD34D),
                            fontSize = 10.sp,
                        )
                    }
                    Text(item.title, color = blocks.theme.colors.textPrimary, fontSize = if (compact) 18.sp else 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Compact mode also cuts the body from six lines to three.
                    Text(item.body, modifier = Modifier.padding(top = 8.dp), color = blocks.theme.colors.textMuted, fontSize = if (compact) 12.sp else 14.sp, maxLines = if (compact) 3 else 6, overflow = TextOverflow.Ellipsis)
                }
            }
        } ?: Text(blocks.labels.noNews, modifier = Modifier.padding(top = 16.dp), color = blocks.theme.colors.textMuted)
    }
}
