/*
 * Debug bridge module that lets JavaScript open the React Native developer options dialog or
 * deliberately crash the app.
 */
package com.elritec.jarvis.device

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class DevMenuBridgeModule(private val context: ReactApplicationContext): ReactContextBaseJavaModule(context) {

  override fun getName(): String = "DevMenuBridgeModule"

  @ReactMethod
  fun show() {
    val applicationContext = context.applicationContext

    // The cast throws if the application class doesn't implement ReactApplication.
    val reactHost = (applicationContext as ReactApplication).reactNativeHost
    // Without a created instance there is no manager to show the dialog, so the call does nothing.
    if (reactHost.hasInstance()) {
      UiThreadUtil.runOnUiThread {
        reactHost.reactInstanceManager.showDevOptionsDialog()
      }
    }

  }

  @ReactMethod
  fun nativeCrash(): Unit = throw RuntimeException("Forced Crash via Dev Menu")
}
