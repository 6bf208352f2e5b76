package com.lanvovia.player.util

import java.util.UUID
import kotlin.random.Random

/** A new random device id, made once and kept in settings. */
fun generateDeviceId(): String = UUID.randomUUID().toString()

/** Six digits shown on an unpaired screen; the backend keeps them unique. */
fun generatePairingCode(): String = (1..6).joinToString("") { Random.nextInt(10).toString() }
