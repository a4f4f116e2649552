/*
 * Turns nearby Wi-Fi and cell scan results into a position by passing them to the BFClientGeo
 * lookup, together with the operator code and name from the cell receiver.
 * getTriangulationLocation scans first and passes allowIP through. getIPLocation sends empty scan
 * lists and always passes true.
 */
package com.brivaza.bfsdk.location

import android.content.Context
import com.brivaza.bfsdk.clientapi.interfaces.BFClientGeo
import com.brivaza.bfsdk.location.abstract_.CellReceiver
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.location.abstract_.Triangulation
import com.brivaza.bfsdk.location.abstract_.WifiReceiver

class BFTriangulation(
    private val client: BFClientGeo,
    private val wifiReceiver: WifiReceiver? = null,
    private val cellReceiver: CellReceiver? = null
) : Triangulation {

    /**
     * Guards only the scan phase: a call that arrives while another is still scanning gets null at
     * once. The flag is cleared before the network lookup starts.
     */
    private var isBusy = false

    override suspend fun getTriangulationLocation(allowIP: Boolean, apiKey: String, context: Context): Locator.Info? {
        if(isBusy) return null
        isBusy = true
        val wifiAccessPoints = wifiReceiver?.getScanResults(context.applicationContext) ?: emptyList()
        val cellularAccessPoints = cellReceiver?.getScanResults(context.applicationContext) ?: emptyList()
        isBusy = false
        return client.geolocationLookup(
            context.applicationContext,
            apiKey,
            allowIP,
            cellReceiver?.getNetworkOperator(),
            cellReceiver?.getNetworkOperatorName(),
            wifiAccessPoints,
            cellularAccessPoints)
    }

    override suspend fun getIPLocation(apiKey: String, context: Context): Locator.Info? {
        return client.geolocationLookup(
            context.applicationContext,
            apiKey,
            true,
            cellReceiver?.getNetworkOperator(),
            cellReceiver?.getNetworkOperatorName(),
            emptyList(),
            emptyList()
        )
    }

    companion object {
        val TRIANGULATION_TO_IP_CUT_OFF_DISTANCE_IN_METERS = 12874 // 8 miles
        val TRIANGULATION_ACCURACY_CUT_OFF_DISTANCE_IN_METERS = 8046 // 5 miles
    }
}
