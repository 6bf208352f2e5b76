/*
 * Names the two boundary kinds that TvPowerBoundaryEvent carries.
 */
package com.lanvovia.player.domain

enum class TvPowerBoundaryKind {
    START,
    END,
}
