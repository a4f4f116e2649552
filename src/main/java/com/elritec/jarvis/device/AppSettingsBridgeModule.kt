/*
 * Bridge module with one fire-and-forget call that opens the system app details screen for this
 * app, on the UI thread.
 */
package com.elritec.jarvis.device

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.elritec.jarvis.logging.sumo.Hudlog

@Suppress("unused")
class AppSettingsBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "AppSettingsBridgeModule"

    @ReactMethod
    fun openAppSettings() {
        UiThreadUtil.runOnUiThread {
            // Without an activity nothing opens, and nothing is reported because the method has no
            // promise.
            val activity = currentActivity ?: return@runOnUiThread
            try {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")))
            } catch (e: ActivityNotFoundException) {
                // If no settings screen handles the intent, the failure is only logged.
                Hudlog.logError(e.message, "openAppSettings", null)
            }
        }
    }
}
