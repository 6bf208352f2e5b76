package com.lanvovia.player.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvovia.player.R
import com.lanvovia.player.WakeTrampolineActivity

/** Touch notifications: the bring-to-front fallback and the content reminder. */
object PlayerNotificationHelper {
    const val CHANNEL_ID = "gvt_touch_wake"
    private const val BRING_TO_FRONT_ID = 7201
    private const val CONTENT_REMINDER_ID = 7202

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Contenido nuevo",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Abre el player cuando llega contenido nuevo"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun notifyBringToFront(context: Context, title: String, body: String) =
        notify(context, BRING_TO_FRONT_ID, title, body, NotificationCompat.CATEGORY_ALARM)

    fun notifyContentReminder(context: Context, title: String, body: String) =
        notify(context, CONTENT_REMINDER_ID, title, body, NotificationCompat.CATEGORY_REMINDER)

    private fun notify(context: Context, id: Int, title: String, body: String, category: String) {
        val app = context.applicationContext
        if (!TouchPermissions.canPostNotifications(app)) {
            DiagnosticLog.w("notify", "POST_NOTIFICATIONS not granted")
            return
        }
        ensureChannel(app)
        // Opening goes through the trampoline, which wakes the screen and shows over the lock screen.
        val open = Intent(app, WakeTrampolineActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("com.lanvovia.player.WAKE_SCREEN", true)
        }
        val pending = PendingIntent.getActivity(
            app,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(category)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pending)
        if (TouchPermissions.canUseFullScreenIntent(app)) {
            builder.setFullScreenIntent(pending, true)
        }
        runCatching {
            NotificationManagerCompat.from(app).notify(id, builder.build())
        }.onFailure {
            DiagnosticLog.w("notify", "notify failed", it)
        }
    }
}
