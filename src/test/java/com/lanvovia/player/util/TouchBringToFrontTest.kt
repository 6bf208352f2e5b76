/*
 * Exercises TouchBringToFront for the touch variant in two wake modes. In notification-only mode
 * it checks that a notification goes out on the player channel and that no activity starts.
 * Opening that notification goes to the wake trampoline, which starts MainActivity with the
 * wake-screen extra. In aggressive mode it connects the wake accessibility service and checks that
 * all five dispatched taps fall inside the service's own 1×1 overlay window. AppVariant.current is
 * process-wide state, so each test sets TOUCH and @After puts TV back.
 */
package com.lanvovia.player.util

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.RectF
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import com.lanvovia.player.AppVariant
import com.lanvovia.player.MainActivity
import com.lanvovia.player.WakeTrampolineActivity
import com.lanvovia.player.data.TouchWakeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TouchBringToFrontTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        // Restoring the default keeps the TOUCH setting from leaking into later tests in the same
        // process.
        AppVariant.current = AppVariant.TV
    }

    @Test
    fun notificationOnlyModePostsANotificationThatOpensMainActivityThroughTheTrampoline() {
        AppVariant.current = AppVariant.TOUCH
        // Granted up front because posting notifications needs this runtime permission on recent
        // Android levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TouchBringToFront.request(app, "Aviso nuevo", "Toca para abrir", TouchWakeMode.NOTIFICATION_ONLY)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Aviso nuevo", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PlayerNotificationHelper.CHANNEL_ID, shown.channelId)
        // In this mode the request only notifies; nothing is started directly.
        assertNull(shadowOf(app).nextStartedActivity)
        // Opening it goes through the trampoline, which wakes the screen and brings MainActivity up.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(WakeTrampolineActivity::class.java.name, open.component!!.className)
        // create() runs the trampoline's onCreate, which is where the MainActivity start checked
        // below happens.
        Robolectric.buildActivity(WakeTrampolineActivity::class.java, open).create()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("com.lanvovia.player.WAKE_SCREEN", false))
    }

    @Test
    fun wakeTapsLandOnTheAccessibilityServiceOwnWindowNotOnThePlayer() {
        AppVariant.current = AppVariant.TOUCH
        val service = Robolectric.setupService(TouchWakeAccessibilityService::class.java)
        // setupService only creates the service, so the protected onServiceConnected callback is
        // invoked through reflection, as the system would on binding.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        TouchBringToFront.request(app, "Aviso nuevo", "", TouchWakeMode.AGGRESSIVE)
        // Every stroke of every dispatched gesture counts as one tap.
        val taps = shadowOf(service).gesturesDispatched.flatMap { g -> (0 until g.description().strokeCount).map { g.description().getStroke(it) } }
        assertEquals(5, taps.size)
        // A 1×1 window of the service at the top-left corner, in front of the player's and letting
        // every other touch through to it.
        val window = WindowManagerGlobal.getInstance().windowViews.single {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        }
        val params = window.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(1, 1, Gravity.TOP or Gravity.START), listOf(params.width, params.height, params.gravity))
        // FLAG_NOT_TOUCH_MODAL lets touches outside this tiny window pass to the windows behind
        // it.
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL != 0)
        taps.forEach { tap ->
            val at = RectF().also { tap.path.computeBounds(it, true) }
            // Each tap's bounds must start inside [0, width) × [0, height), which for a 1×1 window
            // means pixel (0, 0) only.
            assertTrue("tap at $at", at.left >= 0 && at.left < params.width && at.top >= 0 && at.top < params.height)
        }
    }
}
