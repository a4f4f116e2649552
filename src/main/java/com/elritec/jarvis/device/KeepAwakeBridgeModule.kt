/*
 * Bridge module that stops the screen from turning off while activated, by setting or clearing the
 * window's keep-screen-on flag on the UI thread.
 */
package com.elritec.jarvis.device

import android.view.WindowManager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

@Suppress("unused")
class KeepAwakeBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "KeepAwakeBridgeModule"

    @ReactMethod
    fun activate() {
        // With no activity attached, the call is dropped silently.
        val applicationActivity = currentActivity ?: return

        applicationActivity.runOnUiThread {
            // currentActivity is read again on the UI thread because the activity may have changed
            // or gone by then.
            currentActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @ReactMethod
    fun deactivate() {
        val applicationActivity = currentActivity ?: return

        applicationActivity.runOnUiThread {
            currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
