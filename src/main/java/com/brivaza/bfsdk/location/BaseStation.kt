package com.brivaza.bfsdk.location

import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the encoded form. From the
 * builders below only the country and network codes can be null; unknown numeric fields keep the
 * platform sentinel, such as INT_MAX.
 */
@Serializable
class BaseStation(
    val cellId: Int?,
    val locationAreaCode: Int?, //location area code
    val mobileCountryCode: Int?,
    val mobileNetworkCode: Int?,
    val signalStrength: Int?,
    val networkType: Int, // TelephonyManager.NETWORK_TYPE_* value
) {
    companion object {
        /**
         * Handles only WCDMA, LTE and GSM readings; any other CellInfo subtype yields null, so
         * callers must be ready to skip it.
         */
        fun from(info: CellInfo): BaseStation? {
            return when(info) {
                is CellInfoWcdma -> initializeWcdma(info)
                is CellInfoLte -> initializeLte(info)
                is CellInfoGsm -> initializeGsm(info)
                else -> null
            }
        }

        private fun initializeWcdma(info: CellInfoWcdma): BaseStation {
            // The country and network code strings are parsed with toInt here and in the LTE and
            // GSM builders. A leading zero is therefore dropped, so MNC "01" becomes 1 and matches
            // "1". A non-numeric string throws NumberFormatException.
            val cellIdentity: CellIdentityWcdma = info.cellIdentity
            /** Cell identity which is 28-bit for LTE (see TS 36.331 6.3.1) and 16-bit for UMTS
             * (see TS 25.331 10.3.6.64) (...). Valid range: 0..268435455 (LTE) & 0..65535 (UMTS)
             */
            val cellId = cellIdentity.cid
            /** 16-bit Location Area Code, 0..65535, INT_MAX if unknown */
            val locationAreaCode = cellIdentity.lac
            /** 3-digit Mobile Country Code string, null if unknown */
            val mobileCountryCode = cellIdentity.mccString?.toInt()
            /** 2 or 3-digit Mobile Network Code string, null if unknown */
            val mobileNetworkCode = cellIdentity.mncString?.toInt()
            /** Cell signal strength in Decibel-milliwatts (dBm) in [-150..+200] */
            val signalStrength = info.cellSignalStrength.dbm
            val networkType = TelephonyManager.NETWORK_TYPE_UMTS //3

            return BaseStation(
                cellId,
                locationAreaCode,
                mobileCountryCode,
                mobileNetworkCode,
                signalStrength,
                networkType
            )
        }

        private fun initializeLte(info: CellInfoLte): BaseStation {
            // LTE stores the tracking area code (tac) in locationAreaCode and the 28-bit ci in
            // cellId, so cellId can exceed 65535, up to 268435455.
            val cellIdentity: CellIdentityLte = info.cellIdentity
            /** Cell identity which is 28-bit for LTE (see TS 36.331 6.3.1) and 16-bit for UMTS
             * (see TS 25.331 10.3.6.64) (...). Valid range: 0..268435455 (LTE) & 0..65535 (UMTS)
             */
            val cellId = cellIdentity.ci
            /** 16-bit Tracking Area Code, 0..65535, INT_MAX if unknown */
            val locationAreaCode = cellIdentity.tac
            /** 3-digit Mobile Country Code string, null if unknown */
            val mobileCountryCode = cellIdentity.mccString?.toInt()
            /** 2 or 3-digit Mobile Network Code string, null if unknown */
            val mobileNetworkCode = cellIdentity.mncString?.toInt()
            /** Cell signal strength in Decibel-milliwatts (dBm) in [-150..+200] */
            val signalStrength = info.cellSignalStrength.dbm
            val networkType = TelephonyManager.NETWORK_TYPE_LTE //13

            return BaseStation(
                cellId,
                locationAreaCode,
                mobileCountryCode,
                mobileNetworkCode,
                signalStrength,
                networkType
            )
        }

        private fun initializeGsm(info: CellInfoGsm): BaseStation {
            val cellIdentity: CellIdentityGsm = info.cellIdentity
            /** 16-bit GSM Cell Identity, 0..65535, INT_MAX if unknown */
            val cellId = cellIdentity.cid
            /** 16-bit Location Area Code, 0..65535, INT_MAX if unknown */
            val locationAreaCode = cellIdentity.lac
            /** 3-digit Mobile Country Code string, null if unknown */
            val mobileCountryCode = cellIdentity.mccString?.toInt()
            /** 2 or 3-digit Mobile Network Code string, null if unknown */
            val mobileNetworkCode = cellIdentity.mncString?.toInt()
            /** Cell signal strength in Decibel-milliwatts (dBm) in [-150..+200] */
            val signalStrength = info.cellSignalStrength.dbm
            val networkType = TelephonyManager.NETWORK_TYPE_GSM //16

            return BaseStation(
                cellId,
                locationAreaCode,
                mobileCountryCode,
                mobileNetworkCode,
                signalStrength,
                networkType
            )
        }

    }
}
