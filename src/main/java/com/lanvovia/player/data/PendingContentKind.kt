/*
 * Tags whether a PendingContentPrompt carries an alert or a playlist.
 */
package com.lanvovia.player.data

enum class PendingContentKind {
    ALERT,
    PLAYLIST
}
