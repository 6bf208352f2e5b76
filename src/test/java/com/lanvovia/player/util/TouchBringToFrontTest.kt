package com.lanvovia.player.util

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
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
        AppVariant.current = AppVariant.TV
    }

    @Test
    fun notificationOnlyModePostsANotificationThatOpensMainActivityThroughTheTrampoline() {
        AppVariant.current = AppVariant.TOUCH
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TouchBringToFront.request(app, "Aviso nuevo", "Toca para abrir", TouchWakeMode.NOTIFICATION_ONLY)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Aviso nuevo", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PlayerNotificationHelper.CHANNEL_ID, shown.channelId)
        assertNull(shadowOf(app).nextStartedActivity)
        // Opening it goes through the trampoline, which wakes the screen and brings MainActivity up.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(WakeTrampolineActivity::class.java.name, open.component!!.className)
        Robolectric.buildActivity(WakeTrampolineActivity::class.java, open).create()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("com.lanvovia.player.WAKE_SCREEN", false))
    }
}
