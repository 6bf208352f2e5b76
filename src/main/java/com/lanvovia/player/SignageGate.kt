package com.lanvovia.player

import com.lanvovia.player.sync.PlayerSnapshot

/**
 * Whether signage mode is on and the snapshot's screen has an owner.
 */
internal class SignageGate {
    /**
     * False when the screen, its owner id, or a non-blank owner id is missing.
     */
    operator fun invoke(signage: Boolean, snap: PlayerSnapshot): Boolean =
        signage && snap.screen?.ownerId?.isNotBlank() == true
}
