/*
 * React Native bridge module that lets JavaScript control how the current activity's window
 * handles the display cutout and system insets. The setters post their work to the UI thread and
 * do nothing when no activity is attached.
 */
package com.elritec.jarvis.device

import android.view.WindowManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

import androidx.core.view.WindowCompat

class AndroidDisplayCutoutBridgeModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String = "AndroidDisplayCutoutBridgeModule"

  @ReactMethod
  fun setDisplayCutoutMode(cutoutMode: Int) {
    UiThreadUtil.runOnUiThread {
      currentActivity?.window?.let { window ->

        val layoutParams = window.attributes
        layoutParams?.layoutInDisplayCutoutMode = cutoutMode

        // With this flag the window takes over drawing the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      }
    }
  }

  @ReactMethod
  fun getDisplayCutoutMode(promise: Promise) {
    // Reports -1 when there is no activity, window or attributes, so callers can tell that case
    // apart from a real mode.
    val flags = currentActivity?.window?.attributes?.layoutInDisplayCutoutMode ?: -1
    promise.resolve(flags)
  }

  @ReactMethod
  fun setEdgeToEdge(edgeToEdge: Boolean) {
    UiThreadUtil.runOnUiThread {

      currentActivity?.window?.let { window ->
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge)
      }
    }
  }
}
