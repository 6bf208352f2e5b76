package com.lanvovia.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's Material theme: dark, with white text on buttons, as the TV buttons lay their own dark
 * container colours under the theme's content colour.
 */
@Composable
fun GvtTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Color(0xFF2563EB), onPrimary = Color.White),
        content = content,
    )
}
