/*
 * Five fixed dashboard layout choices; declaration order sets each ordinal.
 */
package com.lanvovia.player.util

enum class DashboardLayout {
    CLASSIC,
    SIDEBAR,
    HERO,
    STRIP,
    LIGHT,
}
