/*
 * Reads the Wi-Fi scan results the WifiManager already holds and converts them to WifiAccessPoint
 * values. getScanResults starts no new scan, and a null manager or null results give an empty
 * list.
 */
package com.brivaza.bfsdk.location

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.brivaza.bfsdk.adapters.Timer
import com.brivaza.bfsdk.location.abstract_.WifiReceiver

class BFWifiReceiver(val wifiManager: WifiManager?) : WifiReceiver {

    private val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

    override suspend fun getScanResults(context: Context): List<WifiAccessPoint> {
        return wifiManager?.scanResults?.let { scanResults ->
            scanResults.toWifiAccessPoints()
        } ?: emptyList()
    }

    /**
     * ScanResultsBroadcastReceiver stops this timer when scan results arrive.
     */
    var wifiScanTimeOut : Timer? = null

    companion object {
        const val TAG = "LOCATION"
    }
}
