package com.lanvovia.player.util

import android.app.Application
import android.content.Intent
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdateHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val media = createTempDirectory("apk").toFile()
    private val backend = BackendStandIn(media = media)
    private val apiBase = "http://127.0.0.1:${backend.start()}"

    @After
    fun stop() {
        backend.stop()
        media.deleteRecursively()
    }

    @Test
    fun updateDownloadsTheVariantApkHandsItToTheInstallerAndRefusesATinyFile() = runBlocking {
        val apk = ByteArray(4096) { it.toByte() }
        File(media, "playergvt-tv.apk").writeBytes(apk)
        val file = AppUpdateHelper.downloadApk(app, apiBase).getOrThrow()
        assertTrue(file.readBytes().contentEquals(apk))
        AppUpdateHelper.installApkAwait(app, file, silent = false)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.lanvovia.player.fileprovider", install.data!!.authority)

        File(media, "playergvt-tv.apk").writeBytes(ByteArray(1023))
        val tiny = AppUpdateHelper.downloadApk(app, apiBase)
        assertEquals("APK demasiado pequeña", tiny.exceptionOrNull()?.message)
    }
}
