/*
 * Drives PdiFirebaseMessagingService with hand-built FCM data messages while the app runs as the
 * PDI variant with no running processes listed. A pdi_show push is expected both to start
 * MainActivity and to post a notification on the PDI channel. That notification's content intent
 * carries the playlist, duration and show flag under the extra names MainActivity reads. A push of
 * an unknown type starts and posts nothing, and PdiFirebase.init is checked to log only its
 * not-configured message when google-services resources are absent.
 */
package com.lanvovia.player.fcm

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.lanvovia.player.AppVariant
import com.lanvovia.player.MainActivity
import com.lanvovia.player.util.PdiShowHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PdiFirebaseMessagingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun pdiPlayerInTheBackground() {
        AppVariant.current = AppVariant.PDI
        // Granting POST_NOTIFICATIONS keeps the permission check from blocking the notification.
        // The empty process list keeps the app from being reported as running in the foreground.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
    }

    @After
    fun reset() {
        // AppVariant is global, so it is set back to TV to keep the PDI variant from reaching
        // other test classes.
        AppVariant.current = AppVariant.TV
    }

    private fun push(vararg data: Pair<String, String>) {
        // A new service is built and created for each push, so no state carries over between
        // messages.
        val service = Robolectric.buildService(PdiFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("player@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    @Test
    fun pushWithAPlaylistPostsThePdiNotificationWhoseIntentsCarryWhatMainActivityReads() {
        // The duration is sent as the string "30" and read back from the intent as the int 30.
        push("type" to "pdi_show", "playlistId" to "pl-7", "durationSec" to "30")
        // The direct start is tried, but a player in the background needs the notification.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val shown = notifications.single()
        assertEquals(PdiShowHelper.CHANNEL_ID, shown.channelId)
        // savedIntent is the Intent wrapped by the notification's PendingIntent.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("pdi_show", open.getStringExtra("com.lanvovia.player.PDI_TYPE"))
        assertEquals("pl-7", open.getStringExtra("com.lanvovia.player.PDI_PLAYLIST_ID"))
        assertEquals(30, open.getIntExtra("com.lanvovia.player.PDI_DURATION_SEC", 0))
        assertTrue(open.getBooleanExtra("com.lanvovia.player.PDI_SHOW", false))
    }

    @Test
    fun pushOfAnUnknownTypeIsDropped() {
        push("type" to "wipe_device", "title" to "x")
        assertTrue(notifications.isEmpty())
        // No activity was started either, so the unknown type is dropped before the direct start
        // is tried.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun firebaseStartsWithTheLibrariesResources() {
        PdiFirebase.init(app)
        // Without a google-services config there is no Firebase app, but nothing fails on a resource.
        val logs = ShadowLog.getLogs().filter { it.tag == "Player/pdi-fcm" }.map { it.msg }
        assertEquals(listOf("Firebase not configured (missing google-services resources?)"), logs)
    }
}
