package com.lanvovia.player.util

import android.content.Context
import android.provider.Settings

object HdmiCecHelper {

    // Settings.Global CEC keys (AOSP). Writing them needs secure-settings
    // access. Best-effort: if it fails the caller keeps its usual behaviour.
    private const val KEY_CEC = "hdmi_control_enabled"
    private const val KEY_AUTO_WAKE = "hdmi_control_auto_wakeup_enabled"
    private const val KEY_ONE_TOUCH = "hdmi_control_one_touch_play_enabled"

    /**
     * This state lives only in process memory. After a process restart, restore does nothing.
     */
    private var suppressed = false
    private var savedCec: Int? = null
    private var savedAutoWake: Int? = null
    private var savedOneTouch: Int? = null

    /**
     * Disables HDMI-CEC auto-wakeup and one-touch-play, remembering the previous
     * values. HDMI_CONTROL itself is left as is. Idempotent.
     */
    fun suppressAutoWake(context: Context) {
        // Guards against a second call saving the already-zeroed values, which would make restore
        // write 0 back.
        if (suppressed) return
        val cr = context.contentResolver
        runCatching {
            // A missing key reads as 1, so restore later writes 1 for any key that was absent.
            savedCec = Settings.Global.getInt(cr, KEY_CEC, 1)
            savedAutoWake = Settings.Global.getInt(cr, KEY_AUTO_WAKE, 1)
            savedOneTouch = Settings.Global.getInt(cr, KEY_ONE_TOUCH, 1)
            val ok1 = Settings.Global.putInt(cr, KEY_AUTO_WAKE, 0)
            val ok2 = Settings.Global.putInt(cr, KEY_ONE_TOUCH, 0)
            // Counts as suppressed if either write succeeded, so restore runs whenever at least
            // one value changed.
            suppressed = ok1 || ok2
            DiagnosticLog.i("cec", if (suppressed) "HDMI auto-wakeup suppressed" else "HDMI auto-wakeup settings not writable (need secure settings)")
        }.onFailure {
            DiagnosticLog.w("cec", "suppressAutoWake failed", it)
            // The saved values may already be set here, but restore ignores them while suppressed
            // is false.
            suppressed = false
        }
    }

    /** Restore the CEC settings writing the stored value. No-op if we didn't suppress. */
    fun restoreAutoWake(context: Context) {
        if (!suppressed) return
        val cr = context.contentResolver
        runCatching {
            savedAutoWake?.let { Settings.Global.putInt(cr, KEY_AUTO_WAKE, it) }
            savedOneTouch?.let { Settings.Global.putInt(cr, KEY_ONE_TOUCH, it) }
            savedCec?.let { Settings.Global.putInt(cr, KEY_CEC, it) }
            DiagnosticLog.i("cec", "HDMI auto-wakeup restored")
        }.onFailure { DiagnosticLog.w("cec", "restoreAutoWake failed", it) }
        // The state is cleared even if restore threw, so the next suppress reads fresh values.
        suppressed = false
        savedCec = null
        savedAutoWake = null
        savedOneTouch = null
    }
}
