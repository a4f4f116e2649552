package com.brivaza.bfsdk.location.abstract_

import android.content.Context
import com.brivaza.bfsdk.location.BaseStation

interface CellReceiver {

    val networkOperator: String

    val networkOperatorName: String

    /**
     * Suspending; the Context is passed on each call, not held by the interface.
     */
    suspend fun getScanResults(context: Context): List<BaseStation>

}
