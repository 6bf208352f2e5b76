package com.lanvovia.player

/** Where the player stands: starting, server config, touch onboarding, pairing, playing, or failed. */
enum class AppPhase {
    LOADING,
    CONFIG,
    ONBOARDING,
    PAIRING,
    PLAYING,
    ERROR,
}
