package com.lanvovia.player.util

import android.app.Application
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var apk = ByteArray(4096) { it.toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/playergvt-tv.apk") apk else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val apiBase = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun updateDownloadsTheVariantApkHandsItToTheInstallerAndRefusesATinyFile() = runBlocking {
        val file = AppUpdateHelper.downloadApk(app, apiBase).getOrThrow()
        assertTrue(file.readBytes().contentEquals(apk))
        AppUpdateHelper.installApkAwait(app, file, silent = false)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.lanvovia.player.fileprovider", install.data!!.authority)

        apk = ByteArray(1023)
        val tiny = AppUpdateHelper.downloadApk(app, apiBase)
        assertEquals("APK demasiado pequeña", tiny.exceptionOrNull()?.message)
    }
}
