package com.lanvovia.player.util

/** Language of the screen's texts: Spanish (default) or Galician, from the profile's locale. */
enum class PlayerLocale {
    ES, GL;

    companion object {
        fun from(value: String?): PlayerLocale =
            if (value?.trim()?.lowercase()?.startsWith("gl") == true) GL else ES
    }
}
