/*
 * Adds Context extensions that report the app's label and version name and classify the device
 * from the UI mode service. getDeviceType also splits every result on AmazonQuirks.isAmazonDevice.
 */
package com.brivaza.bfsdk.extensions

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

import com.brivaza.bfsdk.AmazonQuirks

fun Context.getAppName(): String {
    return applicationInfo.loadLabel(packageManager).toString()
}

fun Context.getAppVersionName(): String {
    return try {
        // The !! turns a null versionName into an exception, and the catch then returns
        // "undefined", the same as when the package lookup fails.
        packageManager.getPackageInfo(packageName, 0)?.versionName!!
    } catch (_: Throwable) {
        "undefined"
    }
}

/**
 * Returns true for normal UI mode and false for television; any other mode, or a missing service,
 * gives null.
 */
fun Context.isMobileApp() : Boolean? {
    val currentUIModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return  currentUIModeManager?.let {
        when (it.currentModeType) {
            Configuration.UI_MODE_TYPE_NORMAL -> true
            Configuration.UI_MODE_TYPE_TELEVISION -> false
            else -> null
        }
    }
}

fun Context.getDeviceType() : String {
    // isPhone only means "not Amazon", so a non-Amazon TV still takes the "Android TV" branch.
    val isPhone = !AmazonQuirks.isAmazonDevice
    val currentUIModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return currentUIModeManager?.let {
        when (it.currentModeType) {
            Configuration.UI_MODE_TYPE_NORMAL -> if (isPhone) "Android" else "Amazon Fire"
            Configuration.UI_MODE_TYPE_TELEVISION -> if (isPhone) "Android TV" else "Amazon Fire TV"
            Configuration.UI_MODE_TYPE_UNDEFINED -> if (isPhone) "Undefined" else "Undefined af"
            Configuration.UI_MODE_TYPE_WATCH -> if (isPhone) "Android Watch" else "Watch af"
            else -> if (isPhone) "Unknown" else "Unknown af"
        }
    } ?: if (isPhone) "unknown" else "unknown af"
}
