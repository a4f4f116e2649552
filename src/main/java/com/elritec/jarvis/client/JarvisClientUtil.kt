/*
 * Holds the process-wide mode that decides whether the client itself or a user app runs, and where
 * that app's JS comes from. The load methods set hostType, the component name and bundle fields,
 * reset the saved packager host and delete the cached dev bundle; the two app loaders then clear
 * the ReactNativeHost and recreate the activity, so these getters are read again while React
 * rebuilds.
 */
package com.elritec.jarvis.client

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactNativeHost
import com.facebook.react.packagerconnection.PackagerConnectionSettings
import java.io.File

object JarvisClientUtil {
    var hostType: HostType = HostType.JarvisClient
        private set
    @JvmStatic
    var bundleAssetName: String? = null
        private set

    @JvmStatic
    val JSBundleFile: String?
        get() {
            return jsBundleFilePath
        }

    @JvmStatic
    val mainComponentName: String
        get() {
            // Only client mode uses the fixed name; both app modes return the name from the last
            // load call, "main" before any.
            if (hostType == HostType.JarvisClient) {
                return "JarvisClient"
            }
            return appComponentName
        }

    private var appComponentName: String = "main"
    private var jsBundleFilePath: String? = null

    @JvmStatic
    val useDeveloperSupport: Boolean
        get() {
            // Only packager mode turns on developer support.
            return when (hostType) {
                HostType.AppFromPackager -> true
                HostType.AppFromBundle -> false
                HostType.JarvisClient -> false
            }
        }

    @JvmStatic
    fun reset(applicationContext: Context) {
        clearBundleLocation(applicationContext)
        deleteCachedBundle(applicationContext)
    }

    /**
     * Unlike the app loaders, it neither clears the ReactNativeHost nor recreates the activity.
     */
    fun loadClient(activity: Activity) {
        hostType = HostType.JarvisClient
        clearBundleLocation(activity.applicationContext)
        deleteCachedBundle(activity.applicationContext)
        jsBundleFilePath = null
        bundleAssetName = null
    }

    fun loadAppFromPackager(
            reactNativeHost: ReactNativeHost?,
            activity: Activity,
            appName: String,
            ipAndPort: String
    ) {
        hostType = HostType.AppFromPackager
        appComponentName = appName
        setBundleLocation(activity.applicationContext, ipAndPort)
        deleteCachedBundle(activity.applicationContext)
        jsBundleFilePath = null
        bundleAssetName = ""
        // Clearing the host drops the current React instance, so the recreated activity builds one
        // with the new settings.
        if (reactNativeHost != null) {
            reactNativeHost.clear()
        }
        activity.recreate()
    }

    fun loadAppFromJSBundle(
            reactNativeHost: ReactNativeHost?,
            activity: Activity,
            appName: String,
            bundlePath: String
    ) {
        hostType = HostType.AppFromBundle
        appComponentName = appName
        clearBundleLocation(activity.applicationContext)
        deleteCachedBundle(activity.applicationContext)
        jsBundleFilePath = bundlePath
        bundleAssetName = null
        if (reactNativeHost != null) {
            reactNativeHost.clear()
        }
        activity.recreate()
    }

    private fun setBundleLocation(applicationContext: Context, ipAndPort: String) {
        val prefs = PackagerConnectionSettings(applicationContext)
        // Persisted through PackagerConnectionSettings, so the host survives the activity
        // recreation that follows.
        prefs.debugServerHost = ipAndPort
    }

    private fun clearBundleLocation(applicationContext: Context) {
        setBundleLocation(applicationContext, "")
    }

    private fun deleteCachedBundle(context: Context) {
        // Removes the dev bundle cached in filesDir under this name, so an earlier app's
        // downloaded JS is not reused.
        val bundleFile = File(context.filesDir, "BridgeReactNativeDevBundle.js")
        if (bundleFile.exists()) {
            bundleFile.delete()
        }
    }
}
