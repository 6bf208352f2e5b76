package com.lanvovia.player.ui.widgets

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Holds a native view (player, WebView) and clips it to rounded corners, which a Compose clip
 * does not do for a SurfaceView or a WebView.
 */
open class NativeClipContainer(context: Context, cornerRadiusPx: Float) : FrameLayout(context) {
    var cornerRadiusPx: Float = cornerRadiusPx
        set(value) {
            field = value
            clipToOutline = value > 0f
            invalidateOutline()
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, this@NativeClipContainer.cornerRadiusPx)
            }
        }
        clipToOutline = cornerRadiusPx > 0f
    }
}
