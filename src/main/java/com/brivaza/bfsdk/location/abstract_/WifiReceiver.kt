/*
 * Contract for Wi-Fi scanning, with default helpers that turn Android ScanResult lists into
 * WifiAccessPoint records. toWifiAccessPoints derives each record's age from the boot clock and
 * its channel from ieee80211_frequency_to_channel, not from convertFrequencyToChannel.
 */
package com.brivaza.bfsdk.location.abstract_

import android.content.Context
import android.net.wifi.ScanResult
import android.os.SystemClock
import com.brivaza.bfsdk.location.WifiAccessPoint
import org.json.JSONException
import kotlin.math.max

interface WifiReceiver {

    /**
     * Example: 2437 gives (2437-2407)/5 = 6, 2484 is fixed at 14, and 5180 gives 5180/5-1000 = 36.
     */
    fun ieee80211_frequency_to_channel(freq: Int): Int {
        return when {
            freq == 2484 -> 14
            freq < 2484 -> (freq - 2407) / 5
            else -> freq / 5 - 1000
        }
    }

    fun convertFrequencyToChannel(freq: Int): Int {
        return when {
            // Returns -1 outside both ranges. For example, 2437 gives 25/5+1 = 6, and 2484 is
            // channel 14.
            freq == 2484 -> 14
            freq in 2412..2484 -> {
                (freq - 2412) / 5 + 1
            }
            freq in 5170..5825 -> {
                (freq - 5170) / 5 + 34
            }
            else -> -1
        }
    }

    suspend fun getScanResults(context: Context): List<WifiAccessPoint>

    fun List<ScanResult>.toWifiAccessPoints(): List<WifiAccessPoint> {
        val accessPoints = mutableListOf<WifiAccessPoint>()
        forEach {
            try {
                // ScanResult.timestamp is in microseconds since boot
                val age = max(0, (SystemClock.elapsedRealtime() - it.timestamp / 1000).toInt())
                accessPoints.add(
                    WifiAccessPoint(
                        it.BSSID,
                        it.level,
                        age,
                        channel = ieee80211_frequency_to_channel(it.frequency)
                    )
                )
            } catch (e: JSONException) {
                // fail silent
            }
        }
        return accessPoints.toList()
    }

}
