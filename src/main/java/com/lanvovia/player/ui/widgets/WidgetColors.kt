package com.lanvovia.player.ui.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parse a player color string into a Compose [Color].
 *
 * Accepts whatever [android.graphics.Color.parseColor] understands
 * (e.g. `#RRGGBB`, `#AARRGGBB`), `transparent`, and CSS
 * `rgb(r,g,b)` / `rgba(r,g,b,a)`. Returns null for blank/unparsable input.
 */
fun parseWidgetColor(raw: String?): Color? {
    if (raw.isNullOrBlank()) return null
    // "transparent" is matched here, ignoring case, and returns a fully transparent colour before
    // the platform parser runs.
    if (raw.equals("transparent", ignoreCase = true)) return Color.Transparent
    // parseColor throws on strings it doesn't recognise. runCatching turns that into null, so CSS
    // rgb()/rgba() forms get a second try.
    return runCatching { Color(android.graphics.Color.parseColor(raw)) }.getOrNull()
        ?: parseCssRgba(raw)
}

private fun parseCssRgba(raw: String): Color? {
    val m = Regex(
        """rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)(?:\s*,\s*([0-9.]+))?\s*\)""",
        RegexOption.IGNORE_CASE,
    ).matchEntire(raw.trim()) ?: return null
    val r = m.groupValues[1].toInt().coerceIn(0, 255)
    val g = m.groupValues[2].toInt().coerceIn(0, 255)
    val b = m.groupValues[3].toInt().coerceIn(0, 255)
    // For rgb(...) group 4 is empty, so alpha defaults to opaque. Alpha is a 0–1 fraction:
    // rgba(300,0,0,0.5) gives red 255 at half alpha, and an alpha of 128 clamps to 1.
    val a = m.groupValues.getOrNull(4)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f
    return Color(red = r / 255f, green = g / 255f, blue = b / 255f, alpha = a)
}

/** Foreground colour for a widget — explicit `color`, default white. */
fun widgetColor(widget: JsonObject): Color =
    parseWidgetColor(widget["color"]?.jsonPrimitive?.contentOrNull) ?: Color.White

/** Background colour for a widget — explicit `background`, default transparent. */
fun widgetBg(widget: JsonObject): Color =
    parseWidgetColor(widget["background"]?.jsonPrimitive?.contentOrNull) ?: Color.Transparent

/** Inner padding for a widget — `padding` in dp, default 12. */
fun widgetPadding(widget: JsonObject): Dp =
    (widget["padding"]?.jsonPrimitive?.intOrNull ?: 12).dp

/** The widget's `borderRadius` in dp, floored at 0 and defaulting to 0. */
fun widgetBorderRadius(widget: JsonObject): Int =
    widget["borderRadius"]?.jsonPrimitive?.let { prim ->
        prim.intOrNull ?: prim.contentOrNull?.toDoubleOrNull()?.toInt()
    }?.coerceAtLeast(0) ?: 0

/** The widget's inner border radius: `borderRadius - padding`, floored at 0. */
fun widgetInnerBorderRadius(widget: JsonObject): Int {
    // Uses the same key and default of 12 as widgetPadding. For example, radius 20 with padding 12
    // gives 8, and radius 8 gives 0.
    val pad = widget["padding"]?.jsonPrimitive?.intOrNull ?: 12
    return (widgetBorderRadius(widget) - pad).coerceAtLeast(0)
}
