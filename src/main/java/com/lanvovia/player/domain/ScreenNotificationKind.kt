/*
 * Tags each notification history entry as alert, playlist or message.
 */
package com.lanvovia.player.domain

enum class ScreenNotificationKind {
    ALERT,
    PLAYLIST,
    MESSAGE,
}
