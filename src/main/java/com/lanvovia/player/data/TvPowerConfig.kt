/*
 * Holds one TV's power-control settings and derives, from which fields are blank or filled, which
 * control routes are usable.
 */
package com.lanvovia.player.data

data class TvPowerConfig(
    val brand: TvBrand,
    val ip: String,
    val macAddress: String,
    val lgClientKey: String,
    val lgIpKeycode: String = "",
    val samsungToken: String,
) {
    /**
     * Only LG and Samsung count, so a brand outside NETWORK_BRANDS yields false even when an IP is
     * set.
     */
    val hasNetworkTarget: Boolean get() = ip.isNotBlank() && brand in NETWORK_BRANDS
    val hasWakeTarget: Boolean get() = macAddress.isNotBlank()
    val hasLgIpControl: Boolean get() = brand == TvBrand.LG && ip.isNotBlank() && lgIpKeycode.isNotBlank()

    companion object {
        private val NETWORK_BRANDS = setOf(TvBrand.LG, TvBrand.SAMSUNG)
    }
}
