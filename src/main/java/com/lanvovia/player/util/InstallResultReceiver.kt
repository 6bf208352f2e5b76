package com.lanvovia.player.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class InstallResultReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "com.lanvovia.player.INSTALL_COMPLETE"

        // Callback puntual para el resultado de la instalación en curso
        // {true = éxito}. Se consume una sola vez en onReceive.
        var callback: ((Boolean) -> Unit)? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a status is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // Any status other than success is reported as false, including a pending user action.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            DiagnosticLog.i("update", "PackageInstaller: instalación correcta")
            callback?.invoke(true)
        } else {
            DiagnosticLog.w("update", "PackageInstaller falló: $status $message")
            callback?.invoke(false)
        }
        // Cleared after every broadcast, so a later one never calls a callback from an earlier
        // install.
        callback = null
    }
}
