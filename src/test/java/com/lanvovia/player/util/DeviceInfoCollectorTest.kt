/*
 * Checks that the device info sent with the heartbeat has an fcm_token only once a token is saved.
 * Saving a whitespace-only token afterwards leaves the earlier token in place.
 */
package com.lanvovia.player.util

import android.app.Application
import org.robolectric.RuntimeEnvironment
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCollectorTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun heartbeatInfoCarriesTheSavedFcmTokenAndKeepsItOverABlankOne() {
        assertFalse(DeviceInfoCollector.collect(app).containsKey("fcm_token"))
        PdiFcmTokenStore.save(app, "token-1")
        PdiFcmTokenStore.save(app, " ")
        val info = DeviceInfoCollector.collect(app)
        assertEquals("token-1", info["fcm_token"]!!.jsonPrimitive.content)
    }
}
