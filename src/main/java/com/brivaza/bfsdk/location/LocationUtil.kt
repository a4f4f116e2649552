/*
 * Checks permissions and system services for three location sources: Wi-Fi, cell towers and the
 * platform location manager. Each nested object pairs permissionsGranted with featureAvailable,
 * and every lookup goes through applicationContext. WifiReceiver and CellReceiver require every
 * listed permission, while Native accepts any one of its two.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.brivaza.bfsdk.adapters.BFLog

internal object LocationUtil {

    internal object WifiReceiver {
        /**
         * Fine location and Wi-Fi state must both be granted; one denial fails the check.
         */
        private val wifiLookUpPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
        )

        fun permissionsGranted(context: Context) = haveAllPermissions(context)
        /**
         * Predict the availability of Wifi Signal Receiver Feature
         */
        fun featureAvailable(context: Context) =
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager) != null

        /**
         * Returns false at the first permission not granted, so later permissions are not checked.
         */
        private fun haveAllPermissions(context: Context): Boolean {
            for (permission in wifiLookUpPermissions) {
                if (ActivityCompat.checkSelfPermission(
                        context.applicationContext,
                        permission,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }
    }

    internal object CellReceiver {
        /**
         * Only fine location counts here, so an app holding just coarse location gets false from
         * permissionsGranted.
         */
        private val cellLookUpPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

        fun permissionsGranted(context: Context) = haveAllPermissions(context)
        /**
         * Predict the availability of Cell & Network Signals Receiver Feature
         */
        fun featureAvailable(context: Context) =
            (context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager) != null

        private fun haveAllPermissions(context: Context): Boolean {
            for (permission in cellLookUpPermissions) {
                if (ActivityCompat.checkSelfPermission(
                        context.applicationContext,
                        permission,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }
    }

    internal object Native {
        private val freeLocationServicesPermissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

        /**
         * True if coarse or fine location is granted; for example, coarse granted and fine denied
         * still gives true.
         */
        fun permissionsGranted(context: Context): Boolean {
            val appCtx = context.applicationContext
            return haveAnyOneOfFollowingPermissions(
                appCtx,
                freeLocationServicesPermissions,
            )
        }

        fun featureAvailable(context: Context): Boolean {
            val service = (context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            // A device offering only the passive provider counts as having no location feature
            val isAvailable = service?.also {
                // List equality compares elements in order, so only a provider list of exactly the
                // passive provider matches, and this return leaves featureAvailable itself from
                // inside the inline also block.
                if(it.getAllProviders() == arrayListOf(LocationManager.PASSIVE_PROVIDER)){
                    return false
                }
            } != null
            // True whenever the LocationManager exists and the passive-only case did not return
            // early; a missing service gives false.
            return isAvailable
        }

        /**
         * Lists all location providers, or "None" if the location service is missing.
         */
        fun providersAvailable(context: Context): List<String> {
            val service = (context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            // A missing service yields the one-element list "None" rather than an empty list,
            // while a present service returns its real list, which can be empty.
            return service?.allProviders ?: arrayListOf("None")
        }

        private fun haveAnyOneOfFollowingPermissions(context: Context, permissions: Array<String>): Boolean {
            val granted: ArrayList<String> = arrayListOf()
            // No early exit, so each permission's verdict is logged before the result is decided.
            for (permission in permissions) {
                val verdict = ActivityCompat.checkSelfPermission(context, permission)
                if(verdict == PackageManager.PERMISSION_GRANTED) {
                    BFLog.debug("LOCATION", "Permission Granted: $permission")
                    granted.add(permission)
                } else {
                    BFLog.debug("LOCATION", "Permission Denied: $permission")
                }
            }
            // True when at least one permission was granted; an empty permissions array gives
            // false.
            return granted.isNotEmpty()
        }
    }
}
