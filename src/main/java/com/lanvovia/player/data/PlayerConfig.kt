package com.lanvovia.player.data

/** Where the player connects: the Supabase backend and the apiBase server of media and APK files. */
data class PlayerConfig(
    val deviceId: String?,
    val supabaseUrl: String,
    val supabaseKey: String,
    val apiBase: String,
) {
    constructor(baseUrl: String, supabaseUrl: String, supabaseKey: String) :
        this(null, supabaseUrl, supabaseKey, baseUrl)
}
