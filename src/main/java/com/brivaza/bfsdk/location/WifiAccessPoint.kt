/*
 * Serializable record of one scanned Wi-Fi access point's radio readings.
 */
package com.brivaza.bfsdk.location

import kotlinx.serialization.Serializable

@Serializable
data class WifiAccessPoint(
    val macAddress: String,
    val signalStrength: Int,
    val age: Int,
    val channel: Int,
)
