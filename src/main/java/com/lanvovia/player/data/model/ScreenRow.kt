/*
 * Maps one screen record between snake_case JSON keys and Kotlin properties through
 * kotlinx.serialization, with defaults covering keys the payload leaves out.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, device_id and pairing_code are required, so decoding throws if any is absent. Other
 * missing keys fall back to their defaults: for example, an empty-status row decodes as
 * "unpaired", "landscape", false flags and null TV fields.
 */
@Serializable
data class ScreenRow(
    val id: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("owner_id") val ownerId: String? = null,
    val name: String? = null,
    val status: String = "unpaired",
    @SerialName("pending_app_update") val pendingAppUpdate: Boolean = false,
    @SerialName("pending_wake_tv") val pendingWakeTv: Boolean = false,
    @SerialName("tv_mac_address") val tvMacAddress: String? = null,
    @SerialName("tv_brand") val tvBrand: String? = null,
    @SerialName("tv_ip") val tvIp: String? = null,
    @SerialName("tv_lg_ip_keycode") val tvLgIpKeycode: String? = null,
    @SerialName("tv_power_schedule_enabled") val tvPowerScheduleEnabled: Boolean = false,
    @SerialName("display_orientation") val displayOrientation: String = "landscape",
)
