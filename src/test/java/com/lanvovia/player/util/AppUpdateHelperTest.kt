/*
 * Drives AppUpdateHelper against a local HTTP backend that serves a temporary media folder, and
 * drives InstallResultReceiver through broadcasts. The first test puts an APK in that folder and
 * checks three things: the download matches byte for byte, the install goes out as a view intent
 * through the app's file provider, and a small file is refused. The second test sends installer
 * statuses one at a time. It checks that a pending-user-action status opens the confirmation
 * intent without calling back, and that the callback fires only on the final status.
 */
package com.lanvovia.player.util

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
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
        // it.toByte() wraps, so the 4096 bytes repeat 0..255 sixteen times and a truncated or
        // shifted download fails contentEquals.
        val apk = ByteArray(4096) { it.toByte() }
        // The backend serves media files by their path, so this file is fetched from
        // apiBase/playergvt-tv.apk.
        File(media, "playergvt-tv.apk").writeBytes(apk)
        val file = AppUpdateHelper.downloadApk(app, apiBase).getOrThrow()
        assertTrue(file.readBytes().contentEquals(apk))
        AppUpdateHelper.installApkAwait(app, file, silent = false)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.lanvovia.player.fileprovider", install.data!!.authority)

        // The same path now holds 1023 bytes, which downloadApk turns into a failed Result rather
        // than a file.
        File(media, "playergvt-tv.apk").writeBytes(ByteArray(1023))
        val tiny = AppUpdateHelper.downloadApk(app, apiBase)
        assertEquals("APK demasiado pequeña", tiny.exceptionOrNull()?.message)
    }

    @Test
    fun anInstallTheUserMustConfirmOpensTheConfirmationAndWaitsForTheFinalStatus() {
        val results = mutableListOf<Boolean>()
        InstallResultReceiver.callback = { results += it }
        // The statuses the installer broadcasts for a session: here it asks the user first.
        fun status(code: Int, confirm: Intent? = null) {
            app.sendBroadcast(
                Intent(InstallResultReceiver.ACTION).setPackage(app.packageName)
                    .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm),
            )
            // Idling the main looper delivers the broadcast to the receiver before the assertions
            // run.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
        assertEquals(emptyList<Boolean>(), results)
        status(PackageInstaller.STATUS_SUCCESS)
        assertEquals(listOf(true), results)
    }
}
