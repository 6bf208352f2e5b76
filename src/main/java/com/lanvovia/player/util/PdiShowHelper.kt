/*
 * Turns a push message's key-value data into a Payload and tries to bring the player to the front
 * for it. The show method wakes the screen and tries MainActivity, then WakeTrampolineActivity,
 * and posts a notification when no start is confirmed. Every intent built here carries the EXTRA_
 * keys, so whichever activity opens gets the same payload fields. The channel must exist before
 * anything is posted, which show ensures by calling ensureChannel first.
 */
package com.lanvovia.player.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvovia.player.MainActivity
import com.lanvovia.player.R
import com.lanvovia.player.WakeTrampolineActivity

/**
 * Shows PDI content on the player when a push message arrives.
 *
 * Strategy:
 * 1. Wake the screen and try to start the activity directly, then via the wake trampoline.
 * 2. If that fails, post a heads-up notification, with a full-screen intent when allowed.
 */
object PdiShowHelper {
    /**
     * Shared by ensureChannel and the notification builder; on Android 8+ both must use the same
     * ID or the post has no channel to go to.
     */
    const val CHANNEL_ID = "gvt_pdi_show"
    /**
     * These keys are written on the MainActivity intent and on both trampoline intents.
     */
    const val EXTRA_PDI_SHOW = "com.lanvovia.player.PDI_SHOW"
    const val EXTRA_PDI_TYPE = "com.lanvovia.player.PDI_TYPE"
    const val EXTRA_TITLE = "com.lanvovia.player.PDI_TITLE"
    const val EXTRA_PLAYLIST_ID = "com.lanvovia.player.PDI_PLAYLIST_ID"
    const val EXTRA_CREATION_ID = "com.lanvovia.player.PDI_CREATION_ID"
    const val EXTRA_MEDIA_URL = "com.lanvovia.player.PDI_MEDIA_URL"
    const val EXTRA_DURATION_SEC = "com.lanvovia.player.PDI_DURATION_SEC"

    /**
     * notify and cancel share this one ID, so a newer push replaces the posted notification
     * instead of adding a second one.
     */
    private const val NOTIFICATION_ID = 7101
    // Unknown types fall back to "bring_to_front".
    private val KNOWN_TYPES = setOf(
        "pdi_show",
        "bring_to_front",
        "refresh_playlists",
        "alert",
        "chat"
    )

    /**
     * A bare Payload(), as used by the default argument of show, means bring_to_front with generic
     * texts and no playlist, creation, media or duration.
     */
    data class Payload(
        val type: String = "bring_to_front",
        val title: String = "Player GVT PDI",
        val body: String = "Hay contenido nuevo",
        val playlistId: String? = null,
        val creationId: String? = null,
        val mediaUrl: String? = null,
        val durationSec: Int = 0,
        val messageId: String? = null
    )

    /**
     * Blank strings become null, so optional extras are skipped later. durationSec is parsed and
     * clamped: "-5" gives 0, "abc" gives 0, "30" gives 30.
     */
    fun payloadFromMap(data: Map<String, String>): Payload {
        // Only listed types are kept, so a missing or unrecognised type such as "foo" becomes
        // "bring_to_front".
        val type = data["type"]?.takeIf { it in KNOWN_TYPES } ?: "bring_to_front"
        // Default title and body look at the raw type, not the normalised one. For "foo" both fall
        // to the generic else branch, while "pdi_show" gets its own body text.
        return Payload(
            type = type,
            title = data["title"]?.takeIf { it.isNotBlank() } ?: defaultTitle(data["type"]),
            body = data["body"]?.takeIf { it.isNotBlank() }
                ?: data["message"]?.takeIf { it.isNotBlank() }
                ?: defaultBody(data["type"]),
            playlistId = data["playlistId"]?.takeIf { it.isNotBlank() },
            creationId = data["creationId"]?.takeIf { it.isNotBlank() },
            mediaUrl = data["mediaUrl"]?.takeIf { it.isNotBlank() },
            durationSec = data["durationSec"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
            messageId = data["messageId"]?.takeIf { it.isNotBlank() }
        )
    }

    private fun defaultTitle(type: String?) = when (type) {
        "refresh_playlists" -> "Listas actualizadas"
        "alert" -> "Aviso"
        "chat" -> "Mensaje"
        else -> "Player GVT PDI"
    }

    private fun defaultBody(type: String?) = when (type) {
        "refresh_playlists" -> "Se actualizaron las listas"
        "alert" -> "Hay un aviso nuevo"
        "chat" -> "Hay un mensaje nuevo"
        "pdi_show" -> "Hay contenido nuevo para mostrar"
        else -> "Hay contenido nuevo"
    }

    fun ensureChannel(context: Context) {
        // Channels exist only from Android 8; below that, priority and defaults on the builder
        // decide how the notification behaves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Avisos PDI",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Muestra contenido en el player cuando llega un aviso"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            enableVibration(true)
            enableLights(true)
        }
        // Calling this on every show is fine: creating an existing channel ID only updates its
        // name and description, and never overrides importance the user has changed.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun show(context: Context, payload: Payload = Payload()) {
        ensureChannel(context)
        val app = context.applicationContext
        val intent = buildShowIntent(app, payload)
        // Read once here and passed down, so the log lines and the notification agree on whether a
        // full-screen intent was possible.
        val canFullScreen = TouchPermissions.canUseFullScreenIntent(app)

        // Wake the screen before trying to launch the activity.
        ScreenWakeHelper.wakeScreen(app)

        // From Android 10 a blocked background start throws nothing, so it only counts when the app
        // is in front or may draw over other apps, the exemptions from that block.
        val started = tryBringToFront(app, intent, payload) && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                AppForegroundHelper.isAppInForeground(app) ||
                TouchPermissions.canDrawOverlays(app)
            )
        // On success, any heads-up left from an earlier push is removed so it cannot reopen stale
        // content.
        if (started) {
            cancel(app)
            DiagnosticLog.i(
                "pdi",
                "show type=${payload.type} opened=true notified=false fsi=$canFullScreen " +
                    "playlist=${payload.playlistId} duration=${payload.durationSec}"
            )
            return
        }

        // Reached when both starts throw, or when a start returned normally but none of the
        // exemptions above holds.
        postShowNotification(app, payload, intent, canFullScreen)
        DiagnosticLog.i(
            "pdi",
            "show type=${payload.type} opened=false notified=true fsi=$canFullScreen " +
                "playlist=${payload.playlistId} duration=${payload.durationSec}"
        )
    }

    /** Starts the activity directly, falling back to the wake trampoline. */
    private fun tryBringToFront(app: Context, intent: Intent, payload: Payload): Boolean {
        // Success here only means startActivity did not throw; show decides whether that counts as
        // a real start.
        val direct = runCatching { app.startActivity(intent) }
        direct.getOrElse { ex ->
            DiagnosticLog.w("pdi", "startActivity failed; trying trampoline", ex)
        }
        if (direct.isSuccess) return true

        // The trampoline intent repeats the namespaced extras but not the plain "type",
        // "playlistId" and "durationSec" keys, and it has no SINGLE_TOP or CLEAR_TOP flags.
        return runCatching {
            val trampoline = Intent(app, WakeTrampolineActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_PDI_SHOW, true)
                putExtra("com.lanvovia.player.WAKE_SCREEN", true)
                putExtra(EXTRA_PDI_TYPE, payload.type)
                putExtra(EXTRA_TITLE, payload.title)
                payload.playlistId?.let { putExtra(EXTRA_PLAYLIST_ID, it) }
                payload.creationId?.let { putExtra(EXTRA_CREATION_ID, it) }
                payload.mediaUrl?.let { putExtra(EXTRA_MEDIA_URL, it) }
                if (payload.durationSec > 0) putExtra(EXTRA_DURATION_SEC, payload.durationSec)
            }
            app.startActivity(trampoline)
        }.onFailure { ex ->
            DiagnosticLog.w("pdi", "trampoline start failed", ex)
        }.isSuccess
    }

    private fun postShowNotification(
        app: Context,
        payload: Payload,
        intent: Intent,
        canFullScreen: Boolean
    ) {
        // Without the permission, nothing is posted and the caller has no way to find out.
        if (!TouchPermissions.canPostNotifications(app)) {
            DiagnosticLog.w("pdi", "POST_NOTIFICATIONS not granted; cannot show heads-up")
            return
        }

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the latest
        // payload wins. FLAG_IMMUTABLE stops receivers from altering the intent.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 here and 1 for the full-screen intent keep the two PendingIntents as
        // separate records.
        val contentPending = PendingIntent.getActivity(app, 0, intent, pendingFlags)

        // PRIORITY_MAX and DEFAULT_ALL give heads-up, sound and vibration before Android 8. From
        // Android 8 the channel's IMPORTANCE_HIGH governs instead. Auto-cancel removes the
        // notification when it is tapped.
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(contentPending)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        if (canFullScreen) {
            val fsIntent = Intent(app, WakeTrampolineActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_PDI_SHOW, true)
                putExtra("com.lanvovia.player.WAKE_SCREEN", true)
                putExtra(EXTRA_PDI_TYPE, payload.type)
                putExtra(EXTRA_TITLE, payload.title)
                payload.playlistId?.let { putExtra(EXTRA_PLAYLIST_ID, it) }
                payload.creationId?.let { putExtra(EXTRA_CREATION_ID, it) }
                payload.mediaUrl?.let { putExtra(EXTRA_MEDIA_URL, it) }
                if (payload.durationSec > 0) putExtra(EXTRA_DURATION_SEC, payload.durationSec)
            }
            val fsPending = PendingIntent.getActivity(app, 1, fsIntent, pendingFlags)
            // The true argument marks this as high priority, so the system can launch the
            // trampoline directly when the screen is off or locked.
            builder.setFullScreenIntent(fsPending, true)
        }

        // Any exception from notify is logged and swallowed, so show never fails because of the
        // notification.
        runCatching {
            NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, builder.build())
        }.getOrElse { ex ->
            DiagnosticLog.w("pdi", "notify failed", ex)
        }
    }

    fun buildShowIntent(context: Context, payload: Payload): Intent =
        Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then receives this
            // intent as a new intent instead of being recreated.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            putExtra(EXTRA_PDI_SHOW, true)
            putExtra("com.lanvovia.player.WAKE_SCREEN", true)
            putExtra(EXTRA_PDI_TYPE, payload.type)
            putExtra(EXTRA_TITLE, payload.title)
            // Some values go in twice, under a namespaced key and a plain key. The plain
            // durationSec is a String while the namespaced one is an Int: 30 is stored as 30 and
            // as "30".
            putExtra("type", payload.type)
            payload.playlistId?.let {
                putExtra(EXTRA_PLAYLIST_ID, it)
                putExtra("playlistId", it)
            }
            payload.creationId?.let { putExtra(EXTRA_CREATION_ID, it) }
            payload.mediaUrl?.let { putExtra(EXTRA_MEDIA_URL, it) }
            // A duration of 0 means none, so both duration extras are left out.
            if (payload.durationSec > 0) {
                putExtra(EXTRA_DURATION_SEC, payload.durationSec)
                putExtra("durationSec", payload.durationSec.toString())
            }
        }

    /**
     * Only the notification posted under this helper's ID is removed.
     */
    fun cancel(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
        }.onFailure { ex ->
            DiagnosticLog.w("pdi", "cancel notification failed", ex)
        }
    }

    /**
     * Goes through the full show path, including waking the screen and a possible notification.
     * With durationSec 30 both duration extras are set, while playlist and media extras are left
     * out.
     */
    fun simulate(context: Context) {
        show(
            context,
            Payload(
                type = "bring_to_front",
                title = "Prueba PDI",
                body = "Simulación de push / bring_to_front",
                durationSec = 30
            )
        )
    }
}
