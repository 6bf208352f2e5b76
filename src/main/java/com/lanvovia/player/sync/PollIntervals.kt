/*
 * Chooses poll delays in milliseconds from the app variant and from whether the realtime
 * connection is up. Alert and playlist polls use a fixed 4 s in beta or TV builds whatever the
 * connection state; the other helpers depend only on realtimeOk and return the longer interval
 * when it is true.
 */
package com.lanvovia.player.sync

import com.lanvovia.player.AppVariant

/**
 * Intervalos de poll según Realtime. En beta/TV usamos polls más cortos;
 * en prod los intervalos dependen de si Realtime está conectado.
 */
object PollIntervals {
    const val ALERT_BETA_MS = 4_000L
    const val ALERT_CONNECTED_MS = 45_000L
    const val ALERT_DISCONNECTED_MS = 10_000L
    /**
     * 720 000 ms is 12 minutes, against 75 s when disconnected.
     */
    const val BACKUP_SYNC_CONNECTED_MS = 720_000L
    const val BACKUP_SYNC_DISCONNECTED_MS = 75_000L
    /**
     * 2 700 000 ms is 45 minutes; the disconnected value is 8 minutes.
     */
    const val DASHBOARD_IDLE_CONNECTED_MS = 2_700_000L
    const val DASHBOARD_IDLE_DISCONNECTED_MS = 480_000L
    const val MESSAGE_CONNECTED_MS = 90_000L
    const val MESSAGE_DISCONNECTED_MS = 45_000L
    const val PLAYLIST_BETA_MS = 4_000L
    const val PLAYLIST_CONNECTED_MS = 45_000L
    const val PLAYLIST_DISCONNECTED_MS = 10_000L

    fun alertPollMs(realtimeOk: Boolean): Long =
        if (AppVariant.isBeta || AppVariant.isTv()) ALERT_BETA_MS
        else if (realtimeOk) ALERT_CONNECTED_MS else ALERT_DISCONNECTED_MS

    fun playlistPollMs(realtimeOk: Boolean): Long =
        if (AppVariant.isBeta || AppVariant.isTv()) PLAYLIST_BETA_MS
        else if (realtimeOk) PLAYLIST_CONNECTED_MS else PLAYLIST_DISCONNECTED_MS

    fun backupSyncMs(realtimeOk: Boolean): Long =
        if (realtimeOk) BACKUP_SYNC_CONNECTED_MS else BACKUP_SYNC_DISCONNECTED_MS

    fun dashboardIdleMs(realtimeOk: Boolean): Long =
        if (realtimeOk) DASHBOARD_IDLE_CONNECTED_MS else DASHBOARD_IDLE_DISCONNECTED_MS

    fun messagePollMs(realtimeOk: Boolean): Long =
        if (realtimeOk) MESSAGE_CONNECTED_MS else MESSAGE_DISCONNECTED_MS

    /**
     * Fixed values that do not depend on the realtime state.
     */
    const val PAIRING_POLL_MS = 5_000L
    const val HEARTBEAT_MS = 90_000L
    const val REALTIME_MODE_CHECK_MS = 5_000L
}
