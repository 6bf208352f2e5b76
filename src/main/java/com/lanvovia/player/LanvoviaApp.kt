package com.lanvovia.player

import android.app.Application
import com.lanvovia.player.fcm.PdiFirebase

/** The application: on PDI it registers for push messages (and keeps the FCM token) at start. */
class LanvoviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (AppVariant.isPdi()) PdiFirebase.init(this)
    }
}
