/*
 * Bridge module that launches activities for JavaScript, either by intent action or by an explicit
 * package and class name. Each call runs on the UI thread and settles its promise with a boolean:
 * true once startActivity returns, and false when no activity is attached or the launch throws one
 * of the caught exceptions. Caught exceptions are also logged through Hudlog.
 */
package com.elritec.jarvis.device

import android.content.ActivityNotFoundException
import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.elritec.jarvis.logging.sumo.Hudlog

@Suppress("unused")
class AndroidIntentsBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "AndroidIntentsBridgeModule"

    @ReactMethod
    fun startActivityWithAction(action: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // With no activity attached nothing is started, so the promise resolves false.
            val activity = currentActivity ?: return@runOnUiThread promise.resolve(false)
            try {
                // An action-only intent is implicit, so the system picks a matching handler; if
                // there is none, ActivityNotFoundException is thrown.
                activity.startActivity(Intent(action))
                promise.resolve(true)
            } catch (e: ActivityNotFoundException) {
                // The method name is passed as the log tag. The promise resolves instead of
                // rejecting, so JavaScript only sees false.
                Hudlog.logError(e.message, "startActivityWithAction", null)
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun startActivityWithClass(packageName: String, className: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val activity = currentActivity ?: return@runOnUiThread promise.resolve(false)
            try {
                // This explicit intent can only reach the named class in the named package.
                activity.startActivity(Intent()
                        .setClassName(packageName, className))

                promise.resolve(true)
            } catch (e: ActivityNotFoundException) {
                Hudlog.logError(e.message, "startActivityWithClass", null)
                promise.resolve(false)
            } catch (e: SecurityException) {
                // Another app's activity that is not exported can't be started.
                Hudlog.logError(e.message, "startActivityWithClass", null)
                promise.resolve(false)
            }
        }
    }
}
