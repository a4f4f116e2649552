/*
 * Wraps a TelephonyManager that may be null and exposes the network operator code and name and the
 * visible cells as BaseStation values, giving null or an empty list when there is no manager.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.brivaza.bfsdk.location.abstract_.CellReceiver

internal class BFCellReceiver(private val teleManager: TelephonyManager?) : CellReceiver {

    override fun getNetworkOperator(): String? {
        return teleManager?.networkOperator
    }

    override fun getNetworkOperatorName(): String? {
        return teleManager?.networkOperatorName
    }

    /**
     * Without the fine location permission the cell scan is skipped. Cells that BaseStation.from
     * maps to null are dropped from the list.
     */
    override suspend fun getScanResults(context: Context): List<BaseStation> {
        return if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        )
            emptyList()
        else
            teleManager?.allCellInfo?.mapNotNull { BaseStation.from(it) } ?: emptyList()
    }

}
