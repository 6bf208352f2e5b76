/*
 * Finds, downloads and installs updates of this player app from a server base address. The beta
 * flag and build variant from AppVariant pick an UpdateChannel, which maps both to an APK file
 * name and to an entry of the player-version.json manifest. downloadApk leaves the APK in the
 * cache directory, where the install methods take it as a File. Silent installs go through a
 * PackageInstaller session whose completion reaches InstallResultReceiver.callback; every other
 * path opens the system installer through a FileProvider URI.
 */
package com.lanvovia.player.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.lanvovia.player.AppVariant
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object AppUpdateHelper {

    /**
     * Server-side file names; the download URL is the trimmed base address plus the one
     * apkFileName picks.
     */
    const val STABLE_TV_APK = "playergvt-tv.apk"
    const val STABLE_TOUCH_APK = "playergvt-touch.apk"
    const val STABLE_PDI_APK = "playergvt-pdi.apk"
    const val TV_BETA_APK = "playergvt-tv-beta.apk"
    const val TOUCH_BETA_APK = "playergvt-touch-beta.apk"
    const val PDI_BETA_APK = "playergvt-pdi-beta.apk"

    /**
     * ignoreUnknownKeys lets the manifest carry fields or channels this code doesn't model without
     * failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Missing fields decode to 0 and an empty name; fetchRemoteVersionCode treats a versionCode of
     * 0 as absent.
     */
    @Serializable
    data class PlayerVersionInfo(
        val versionCode: Int = 0,
        val versionName: String = "",
    )

    /**
     * Every channel key is optional, and a missing key yields null, which fetchRemoteVersionCode
     * returns as null.
     */
    @Serializable
    data class PlayerVersionManifest(
        val tv: PlayerVersionInfo? = null,
        val touch: PlayerVersionInfo? = null,
        val tvBeta: PlayerVersionInfo? = null,
        val touchBeta: PlayerVersionInfo? = null,
        val pdi: PlayerVersionInfo? = null,
        val pdiBeta: PlayerVersionInfo? = null,
    )

    /**
     * PDI is checked before touch, so a beta build reporting both goes to PDI_BETA; non-beta
     * builds always get STABLE.
     */
    fun defaultChannel(): UpdateChannel = when {
        AppVariant.isBeta && AppVariant.isPdi() -> UpdateChannel.PDI_BETA
        AppVariant.isBeta && AppVariant.isTouch() -> UpdateChannel.TOUCH_BETA
        AppVariant.isBeta -> UpdateChannel.TV_BETA
        else -> UpdateChannel.STABLE
    }

    /**
     * Only STABLE depends on the variant; each beta channel names one fixed file whatever build is
     * running.
     */
    fun apkFileName(channel: UpdateChannel = defaultChannel()): String = when (channel) {
        UpdateChannel.STABLE -> when {
            AppVariant.isPdi() -> STABLE_PDI_APK
            AppVariant.isTouch() -> STABLE_TOUCH_APK
            else -> STABLE_TV_APK
        }
        UpdateChannel.TV_BETA -> TV_BETA_APK
        UpdateChannel.TOUCH_BETA -> TOUCH_BETA_APK
        UpdateChannel.PDI_BETA -> PDI_BETA_APK
    }

    /**
     * Gives the beta channel matching this build's variant even when the build itself is stable.
     */
    fun betaChannelForStable(): UpdateChannel = when {
        AppVariant.isPdi() -> UpdateChannel.PDI_BETA
        AppVariant.isTouch() -> UpdateChannel.TOUCH_BETA
        else -> UpdateChannel.TV_BETA
    }

    fun betaApkFileName(): String = apkFileName(betaChannelForStable())

    fun apkDownloadUrl(apiBase: String, channel: UpdateChannel = defaultChannel()): String {
        // Trimming whitespace and trailing slashes means "base/" and "base" both give
        // "base/playergvt-tv.apk" on a stable TV build.
        val base = apiBase.trim().trimEnd('/')
        return "$base/${apkFileName(channel)}"
    }

    fun versionManifestUrl(apiBase: String): String {
        val base = apiBase.trim().trimEnd('/')
        return "$base/player-version.json"
    }

    /** versionCode publicado en player-version.json para este canal, o null si no se puede leer. */
    suspend fun fetchRemoteVersionCode(
        apiBase: String,
        channel: UpdateChannel = defaultChannel(),
    ): Int? = withContext(Dispatchers.IO) {
        // A bad URL, network error or malformed JSON becomes null through getOrNull, the same as a
        // non-2xx status.
        runCatching {
            val conn = (URL(versionManifestUrl(apiBase)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            conn.connect()
            if (conn.responseCode !in 200..299) return@runCatching null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val manifest = json.decodeFromString<PlayerVersionManifest>(text)
            // Uses the same channel and variant rules as apkFileName, so the version checked
            // matches the file downloaded. Example: {"touch":{"versionCode":57}} yields 57 on a
            // stable touch build, but null on a stable TV build, where the tv entry is absent.
            val info = when (channel) {
                UpdateChannel.TV_BETA -> manifest.tvBeta
                UpdateChannel.TOUCH_BETA -> manifest.touchBeta
                UpdateChannel.PDI_BETA -> manifest.pdiBeta
                UpdateChannel.STABLE -> when {
                    AppVariant.isPdi() -> manifest.pdi
                    AppVariant.isTouch() -> manifest.touch
                    else -> manifest.tv
                }
            }
            // A versionCode of 0 or below, including the default for a missing key, counts as
            // unknown.
            info?.versionCode?.takeIf { it > 0 }
        }.getOrNull()
    }

    suspend fun downloadApk(
        context: Context,
        apiBase: String,
        channel: UpdateChannel = defaultChannel(),
    ): Result<File> = withContext(Dispatchers.IO) {
        // Failures stay inside the Result here, so a non-2xx status surfaces as a failure with the
        // message "HTTP <code>".
        runCatching {
            val url = URL(apkDownloadUrl(apiBase, channel))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                // The long read timeout leaves room for a slow transfer of a whole APK.
                readTimeout = 120_000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            conn.connect()
            if (conn.responseCode !in 200..299) {
                error("HTTP ${conn.responseCode}")
            }
            val channelKey = when (channel) {
                UpdateChannel.TV_BETA -> "tv-beta"
                UpdateChannel.TOUCH_BETA -> "touch-beta"
                UpdateChannel.PDI_BETA -> ""
                UpdateChannel.STABLE -> "stable"
            }
            // Each channel has one cache file, so a new download overwrites the previous one for
            // that channel.
            val out = File(context.cacheDir, "gvt-update-$channelKey.apk")
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // A body under 1024 bytes is rejected instead of being handed to the installer.
            if (out.length() < 1024L) {
                error("APK demasiado pequeña")
            }
            out
        }
    }

    /**
     * Opens the system installer screen and returns before the user confirms or the install ends.
     */
    fun installApk(context: Context, file: File) {
        installWithIntent(context, file)
    }

    fun installExternalApk(context: Context, file: File) {
        installWithIntent(context, file)
    }

    /** Instalación silenciosa si el sistema lo permite; si no, se abre el instalador del sistema. */
    suspend fun installApkAwait(context: Context, file: File, silent: Boolean): Boolean {
        // The silent path needs API 31 or newer and the install-unknown-apps permission; otherwise
        // execution goes straight to the intent installer.
        if (silent && Build.VERSION.SDK_INT >= 31 && canRequestPackageInstalls(context)) {
            // Waits at most two minutes; a timeout gives null and falls through to the intent
            // installer.
            val ok = withTimeoutOrNull(120_000) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    InstallResultReceiver.callback = { success ->
                        if (cont.isActive) cont.resume(success)
                    }
                    // Clearing the callback on cancellation keeps a result that arrives after the
                    // timeout from reaching this finished call.
                    cont.invokeOnCancellation {
                        InstallResultReceiver.callback = null
                    }
                    // An exception while staging or committing the session counts as not started.
                    val started = runCatching { installWithPackageInstaller(context, file) }.getOrDefault(false)
                    if (!started) {
                        InstallResultReceiver.callback = null
                        installWithIntent(context, file)
                        // When the session couldn't start, the system installer is opened and the
                        // call reports true at once, without waiting for the user.
                        if (cont.isActive) cont.resume(true)
                    }
                }
            }
            // A false result from the callback and a timeout both lead to the log line and the
            // intent fallback.
            if (ok == true) return true
            DiagnosticLog.w("update", "silent install failed, fallback to intent")
        }
        installWithIntent(context, file)
        return true
    }

    private fun installWithIntent(context: Context, file: File) {
        // The file must lie under a path configured for this authority, or getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because context may not be an Activity; the read grant lets the
            // installer open the content URI.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }.also { context.startActivity(it) }
    }

    private fun installWithPackageInstaller(context: Context, file: File): Boolean {
        val installer = context.packageManager.packageInstaller
        // setSize lets the system check free space up front; setAppPackageName limits the session
        // to this app's own package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= 31) {
            // Asks to skip user confirmation on API 31+, though the system may still require it.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            file.inputStream().use { input ->
                session.openWrite("gvt-update", 0, file.length()).use { output ->
                    input.copyTo(output)
                    // fsync flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }
        } catch (e: Exception) {
            // A write that fails (low storage, say) leaves no staged session behind.
            session.abandon()
            throw e
        }
        // The explicit package keeps the completion broadcast inside this app.
        val intent = Intent("com.lanvovia.player.INSTALL_COMPLETE").apply {
            `package` = context.packageName
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // Using sessionId as request code gives each session its own PendingIntent; FLAG_MUTABLE
        // on API 31+ lets the installer add its status extras to the broadcast.
        val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
        // commit starts the install asynchronously, so true only means the session was handed
        // over.
        session.commit(pending.intentSender)
        session.close()
        return true
    }

    fun canRequestPackageInstalls(context: Context): Boolean {
        // Before API 26 there is no per-app install permission to check, so this reports true.
        if (Build.VERSION.SDK_INT < 26) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openUnknownSourcesSettings(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // runCatching ignores devices that have no activity for this settings screen.
        runCatching { context.startActivity(intent) }
    }

}
