/*
 * Exposes two React methods that let JS switch the host to a user app; each hops to the UI thread,
 * where activity recreation must run, and hands the current activity and its application's
 * ReactNativeHost to JarvisClientUtil.
 */
package com.elritec.jarvis.client

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class JarvisClientUtilBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "JarvisClientUtilBridgeModule"
    }

    @ReactMethod
    fun launchApp(appName: String, ipAndPort: String) {
        UiThreadUtil.runOnUiThread {
            // Does nothing without a current activity; a non-ReactApplication yields a null host,
            // so only the activity is recreated.
            reactApplicationContext.currentActivity?.let {
                JarvisClientUtil.loadAppFromPackager(
                        (it.application as? ReactApplication)?.reactNativeHost,
                        it,
                        appName,
                        ipAndPort
                )
            }
        }
    }

    @ReactMethod
    fun launchLocalBundle(bundlePath: String, appName: String) {
        UiThreadUtil.runOnUiThread {
            reactApplicationContext.currentActivity?.let {
                JarvisClientUtil.loadAppFromJSBundle(
                        (it.application as? ReactApplication)?.reactNativeHost,
                        it,
                        appName,
                        bundlePath
                )
            }
        }
    }
}
