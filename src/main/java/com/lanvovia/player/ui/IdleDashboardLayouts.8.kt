package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PhotosCard(blocks: DashboardBlocks, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        blocks.theme.colors.cardBg,
                        blocks.theme.colors.cardBg
                    )
                )
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(blocks.labels.center, color = blocks.theme.colors.textMuted, fontSize = 12.sp)
            // The counter is hidden when there are zero or one photos.
            if (blocks.photoTotal > 1) {
                // photoIdx is zero-based, so index 0 of 3 photos reads "1/3".
                Text("${blocks.photoIdx + 1}/${blocks.photoTotal}", color = blocks.theme.colors.textMuted, fontSize = 11.sp)
            }
        }
        // With no current photo the noPhotos label replaces the photo box.
        blocks.currentPhoto?.let { photo ->
            Box(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                CenterPhotoMediaView(photo, Modifier.fillMaxSize())
                // A null or blank caption draws no overlay at all.
                photo.caption?.takeIf { it.isNotBlank() }?.let { cap ->
                    Text(
                        cap,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Brush.verticalGradient(listOf(Color.Transparent, blocks.theme.colors.overlayBg)))
                            .padding(12.dp),
                        color = blocks.theme.colors.textPrimary,
                        fontSize = 13.sp
                    )
                }
            }
        } ?: Text(blocks.labels.noPhotos, modifier = Modifier.padding(top = 16.dp), color = blocks.theme.colors.textMuted)
    }
}
