/*
 * Exception type carrying a message, for when an LG TV needs pairing.
 */
package com.lanvovia.player.util

class LgPairingRequiredException(message: String) : Exception(message)
