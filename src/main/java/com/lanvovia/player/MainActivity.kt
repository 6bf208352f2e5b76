/*
 * Hosts the player UI and adapts window, key and intent handling to whichever variant AppVariant
 * reports: TV, touch or PDI. onCreate sets window flags, asks the notification helpers to ensure
 * their channels, and handles the launching intent. It then collects the view model's
 * bring-to-front events and renders the Compose screen, whose orientation follows the synced
 * screen. Later intents reach the same wake handling through onNewIntent. For PDI, that handling
 * can start a timer that returns playback to the dashboard and sends the task to the back.
 */
package com.lanvovia.player

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import com.lanvovia.player.ui.theme.GvtTheme
import com.lanvovia.player.util.AppForegroundHelper
import com.lanvovia.player.util.HiddenMenuTrigger
import com.lanvovia.player.util.ImmersiveModeHelper
import com.lanvovia.player.util.PdiShowHelper
import com.lanvovia.player.util.PlayerNotificationHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val vm: PlayerViewModel by viewModels()
    private val hiddenMenuTrigger = HiddenMenuTrigger()
    /**
     * The pending PDI auto-dismiss timer, kept so a later show with a duration can cancel it; it
     * is null until the first such show.
     */
    private var pdiIdleJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied during creation, so every variant keeps the screen on from the start, and touch
        // and PDI builds can already show over the lock screen.
        applyShowFlags()
        if (ImmersiveModeHelper.shouldApply()) {
            ImmersiveModeHelper.apply(this)
        }
        if (AppVariant.isTouch()) {
            PlayerNotificationHelper.ensureChannel(this)
        }
        if (AppVariant.isPdi()) {
            PdiShowHelper.ensureChannel(this)
        }
        // Only the launching intent is handled here; intents sent to the running activity arrive
        // through onNewIntent.
        handleWakeIntent(intent)
        lifecycleScope.launch {
            // Every emission re-applies the show flags. PDI builds post a show notification with a
            // fixed payload, and the other variants bring the activity to the front directly.
            vm.bringToFront.collect {
                if (AppVariant.isPdi()) {
                    applyShowFlags()
                    PdiShowHelper.show(
                        this@MainActivity,
                        PdiShowHelper.Payload(
                            title = "Player Demo PDI",
                            body = "Contenido nuevo",
                        ),
                    )
                } else {
                    applyShowFlags()
                    AppForegroundHelper.bringToFront(this@MainActivity, true)
                }
            }
        }
        setContent {
            GvtTheme {
                val sync = vm.syncState.collectAsState()
                // Keyed on the display orientation, so the orientation is applied again only when
                // that value changes, not on every new snapshot.
                LaunchedEffect(sync.value.screen?.displayOrientation) {
                    applyScreenOrientation(this@MainActivity, sync)
                }
                MainScreenContent(
                    activity = this,
                    onTvWatchdogEnabledChange = vm::setTvWatchdogEnabled,
                    onAutoUpdateEnabledChange = vm::setAutoUpdateEnabled,
                    onTouchSignageModeChange = vm::setTouchSignageMode,
                    onTestTouchWake = vm::testTouchWake,
                    onSimulatePdiShow = vm::simulatePdiShow,
                    onRefreshScreenContent = vm::refreshScreenContent,
                )
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // On TV, repeated confirm presses open the hidden config menu.
        if (AppVariant.isTv() && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_BUTTON_A,
                -> {
                    // Only key-down events are counted, so a press and its release make one pulse.
                    // The event is consumed only when onPulse returns true; otherwise it falls
                    // through to the default dispatch, and confirm keeps working as normal.
                    if (hiddenMenuTrigger.onPulse()) {
                        vm.openHiddenConfig()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later calls to getIntent see this wake request rather
        // than the launch intent.
        setIntent(intent)
        handleWakeIntent(intent)
    }

    /**
     * FLAG_KEEP_SCREEN_ON is set for every variant, and TV builds stop there. Touch and PDI builds
     * call setShowWhenLocked and setTurnScreenOn on API 27 and up, and also add the older window
     * flags on every version.
     */
    internal fun applyShowFlags() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!AppVariant.isTouch() && !AppVariant.isPdi()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // Only touch builds on API 26 and up ask the keyguard manager to dismiss the keyguard; a
        // successful dismissal triggers nothing further.
        if (AppVariant.isTouch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val km = getSystemService(KeyguardManager::class.java)
            km?.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {}
                },
            )
        }
    }

    /**
     * PDI intents go entirely to handlePdiShowIntent. Touch intents only re-apply the show flags
     * when WAKE_SCREEN is true, and TV intents are ignored.
     */
    private fun handleWakeIntent(intent: Intent?) {
        if (intent == null) return
        if (AppVariant.isPdi()) {
            handlePdiShowIntent(intent)
            return
        }
        if (!AppVariant.isTouch()) return
        if (intent.getBooleanExtra("com.lanvovia.player.WAKE_SCREEN", false)) {
            applyShowFlags()
        }
    }

    private fun handlePdiShowIntent(intent: Intent) {
        // The type is read from the app's own extra first, then from a plain "type" extra, and is
        // empty if neither exists. For example, an intent carrying only type="chat" counts as
        // fromFcm, so it shows even without the PDI_SHOW or WAKE_SCREEN extras.
        val pdiType = intent.getStringExtra("com.lanvovia.player.PDI_TYPE")
            ?: intent.getStringExtra("type")
            ?: ""
        val fromFcm = pdiType in setOf(
            "bring_to_front",
            "pdi_show",
            "refresh_playlists",
            "alert",
            "chat",
        )
        val isShow = intent.getBooleanExtra("com.lanvovia.player.PDI_SHOW", false) ||
            intent.getBooleanExtra("com.lanvovia.player.WAKE_SCREEN", false) ||
            fromFcm
        if (!isShow) return
        applyShowFlags()
        PdiShowHelper.cancel(this)
        val notifPlaylistId = intent.getStringExtra("com.lanvovia.player.PDI_PLAYLIST_ID")
            ?: intent.getStringExtra("playlistId")
        // A blank type is reported as bring_to_front, and the playlist id may be null.
        vm.handlePdiPushOpen(
            pdiType.ifBlank { "bring_to_front" },
            notifPlaylistId,
        )
        // The app's own int extra wins when present and defaults to 0. Otherwise the string
        // durationSec is parsed and negatives are clamped to 0, and a missing or unparsable value
        // gives 0. For example, durationSec="30" yields 30, so the timer waits 30,000 ms.
        val durationSec = when {
            intent.hasExtra("com.lanvovia.player.PDI_DURATION_SEC") ->
                intent.getIntExtra("com.lanvovia.player.PDI_DURATION_SEC", 0)
            else -> intent.getStringExtra("durationSec")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        }
        // A new show with a duration cancels the earlier timer, so the latest duration wins. The
        // app's own bring-to-front for the content a push opened has none and leaves it running.
        if (durationSec > 0) {
            pdiIdleJob?.cancel()
            pdiIdleJob = lifecycleScope.launch {
                // Multiplying by 1000L makes the product a Long. The job lives in lifecycleScope,
                // so it is cancelled if the activity is destroyed before the delay ends.
                delay(durationSec * 1000L)
                vm.dismissPlaybackToDashboard()
                moveTaskToBack(true)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again whenever the window regains focus, just as it is in
        // onCreate and onResume.
        if (hasFocus && ImmersiveModeHelper.shouldApply()) {
            ImmersiveModeHelper.apply(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (AppVariant.isPdi()) {
            // Clears any PDI show notification once the activity is resumed.
            PdiShowHelper.cancel(this)
        }
        if (ImmersiveModeHelper.shouldApply()) {
            ImmersiveModeHelper.apply(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back never reaches the default handling. Touch and PDI builds send the task to the
        // background, and the other variants bring the activity to the front again.
        if (AppVariant.isTouch() || AppVariant.isPdi()) {
            moveTaskToBack(true)
        } else {
            AppForegroundHelper.bringToFront(this)
        }
    }
}
