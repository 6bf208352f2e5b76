package com.lanvovia.player.util

/** The Samsung TV has no accepted token for the player: its prompt must be accepted on the TV. */
class SamsungPairingRequiredException(message: String) : Exception(message)
