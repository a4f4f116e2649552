/*
 * Contract for reading the network operator code and name, and for suspending to collect nearby
 * cell base stations.
 */
package com.brivaza.bfsdk.location.abstract_

import android.content.Context
import com.brivaza.bfsdk.location.BaseStation

interface CellReceiver {

    fun getNetworkOperator(): String?

    fun getNetworkOperatorName(): String?

    suspend fun getScanResults(context: Context): List<BaseStation>

}
