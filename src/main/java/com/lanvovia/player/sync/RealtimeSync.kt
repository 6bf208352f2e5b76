package com.lanvovia.player.sync

/**
 * Matches "event":"<event>" anywhere in the text without parsing JSON.
 */
private fun broadcastEventIs(text: String, event: String): Boolean {
    val pattern = "\\\"event\\\"\\s*:\\s*\\\"$event\\\"".toRegex()
    return pattern.containsMatchIn(text)
}

private fun jsonFieldIsTrue(text: String, field: String): Boolean {
    val pattern = "\"$field\"\\s*:\\s*true".toRegex()
    return pattern.containsMatchIn(text)
}
