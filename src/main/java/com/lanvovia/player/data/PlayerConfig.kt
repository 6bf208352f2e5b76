package com.lanvovia.player.data

/** Where the player connects: the Supabase backend and the apiBase server of media and APK files. */
data class PlayerConfig(
    val apiBase: String,
    val supabaseUrl: String,
    val supabaseKey: String,
)
