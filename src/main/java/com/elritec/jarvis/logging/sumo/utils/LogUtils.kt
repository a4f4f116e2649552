package com.elritec.jarvis.logging.sumo.utils

import android.os.Build

object LogUtils {
    /**
     * Device details added as the nested "Device" attribute of every file entry.
     */
    @JvmStatic
    fun createDetailedDeviceAttrs(appVersion: String?, deviceModel: String?): Map<String, Any?> = mapOf(
        "AppVersion" to appVersion,
        "DeviceModel" to deviceModel,
        "Manufacturer" to Build.MANUFACTURER,
        "OsVersion" to Build.VERSION.RELEASE,
        "SdkInt" to Build.VERSION.SDK_INT
    )
}
