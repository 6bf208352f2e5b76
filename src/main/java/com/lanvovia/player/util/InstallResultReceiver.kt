package com.lanvovia.player.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

class InstallResultReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "com.lanvovia.player.INSTALL_COMPLETE"

        // Callback puntual para el resultado de la instalación en curso
        // {true = éxito}. Se consume una sola vez en onReceive, con el estado final.
        var callback: ((Boolean) -> Unit)? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a status is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // The installer asks the user to confirm: its screen is opened, and the callback waits for
        // the final status, which comes in a later broadcast.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        // Any status other than success is reported as false.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            DiagnosticLog.i("update", "PackageInstaller: instalación correcta")
            callback?.invoke(true)
        } else {
            DiagnosticLog.w("update", "PackageInstaller falló: $status $message")
            callback?.invoke(false)
        }
        // Cleared after every final status, so a later one never calls a callback from an earlier
        // install.
        callback = null
    }
}
