/*
 * Handles a fired reminder through one call to play, working on the application context. The tone
 * and the ringtone each run in their own runCatching, so one failing does not stop the other or
 * the notification. Both are stopped later through a main-looper Handler.
 */
package com.lanvovia.player.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Wakes the screen, plays a short alert and posts a notification when a content reminder fires. */
object ContentReminderSound {
    /**
     * Used only to schedule the delayed release and stop calls.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun play(context: Context, title: String, body: String) {
        val app = context.applicationContext
        ScreenWakeHelper.wakeScreen(app)
        playAlarmTone(app)
        PlayerNotificationHelper.notifyContentReminder(app, title, body)
    }

    private fun playAlarmTone(context: Context) {
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
            // The tone runs 900 ms; releasing at 1100 ms leaves 200 ms before the generator is
            // freed.
            handler.postDelayed({ tone.release() }, 1100)
        }.onFailure {
            DiagnosticLog.w("contentReminder", "tone failed", it)
        }
        runCatching {
            // A missing default notification sound or ringtone skips this part without logging.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: return@runCatching
            val ringtone = RingtoneManager.getRingtone(context, uri) ?: return@runCatching
            // Alarm usage keeps it on alarm routing like the tone; it is stopped after 2500 ms.
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            ringtone.play()
            handler.postDelayed({ ringtone.stop() }, 2500)
        }.onFailure {
            DiagnosticLog.w("contentReminder", "ringtone failed", it)
        }
    }
}
