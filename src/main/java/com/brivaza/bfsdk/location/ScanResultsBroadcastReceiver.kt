/*
 * Ends a wait for Wi-Fi scan results when the scan-results broadcast arrives, resuming the waiting
 * coroutine with the WifiManager's current results.
 */
package com.brivaza.bfsdk.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive

class ScanResultsBroadcastReceiver(private val wifiReceiver: BFWifiReceiver, private val continuation: Continuation<List<WifiAccessPoint>>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Unregistering first means a later broadcast cannot reach this receiver again, and
        // stopping the timer keeps the timeout callback from resuming as well.
        context?.applicationContext?.unregisterReceiver(this)
        wifiReceiver.wifiScanTimeOut?.stopTimer()
        if (continuation.context.isActive) {
            continuation.resume(wifiReceiver.wifiManager?.scanResults?.let { scanResults ->
                with(wifiReceiver) { scanResults.toWifiAccessPoints() }
            } ?: emptyList())
        }
    }
}
