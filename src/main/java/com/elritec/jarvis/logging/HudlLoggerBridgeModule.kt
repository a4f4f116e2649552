/*
 * A React Native module that sends JavaScript log calls to the Hudlog logger and uploads the log
 * files it writes. setup must run first: it stores the upload URL and app name, initialises the
 * logger with the app version, the device model and a private "logs" directory, and registers for
 * activity lifecycle callbacks. From then on, every activity stop triggers an upload, and so does
 * an explicit flushAndUpload call. Both paths go through uploadLogFiles, which refuses to start
 * until uploadURL and appName are set. Warn and info messages get their attribute map formatted
 * onto the message text, while usage and error calls pass the map on as it is.
 */
package com.elritec.jarvis.logging

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.elritec.jarvis.logging.sumo.Hudlog
import com.elritec.jarvis.logging.sumo.internal.LogStringFormatter
import java.io.File
import java.util.Locale
import android.content.ContextWrapper

class HudlLoggerBridgeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), Application.ActivityLifecycleCallbacks {

    private val attributeFormatter = LogStringFormatter()
    /**
     * Read once at construction, so every log initialisation and user agent in this instance uses
     * the same version name.
     */
    private val applicationPackageName = reactApplicationContext.applicationContext.packageName
    private val applicationVersion = reactApplicationContext.applicationContext.packageManager.getPackageInfoCompat(
        applicationPackageName
    ).versionName

    /**
     * getDir creates the directory if it is missing and keeps it in app-private storage.
     */
    private val loggingDirectory: File = ContextWrapper(context).getDir(DIRNAME_LOGS, Context.MODE_PRIVATE)

    private var uploadURL: String? = null
    private var appName: String? = null
    private var userID: String? = null
    private var teamID: String? = null
    /**
     * role is stored here, but only userID and teamID are passed to setUserAttributes.
     */
    private var role: String? = null

    override fun getName(): String {
        return "HudlLoggerBridgeModule"
    }

    @ReactMethod
    fun setup(isReleaseBuild: Boolean, uploadURL: String, appName: String) {
        this.uploadURL = uploadURL
        this.appName = appName

        Hudlog.init(isReleaseBuild, applicationVersion, Build.MODEL, loggingDirectory, appName, "Android")
        Hudlog.setLogcatEnabled(!isReleaseBuild)

        // If the application context is not an Application, no callbacks are registered and
        // uploads happen only through flushAndUpload.
        val application = reactApplicationContext.applicationContext as? Application
        if (application != null) {
            // Removing before adding keeps a repeated setup call from registering this module
            // twice, which would upload twice on each stop.
            application.unregisterActivityLifecycleCallbacks(this)
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    @ReactMethod
    fun setUploadURL(uploadURL: String) {
        this.uploadURL = uploadURL
    }

    @ReactMethod
    fun setUserInfo(userID: String?, teamID: String?, role: String?) {
        this.userID = userID
        this.teamID = teamID
        this.role = role

        Hudlog.setUserAttributes(userID, teamID)
    }

    @ReactMethod
    fun logUsage(func: String, op: String, attributes: ReadableMap) {
        // Usage entries are built with a fluent builder and are written only when log() is called.
        Hudlog.logUsage(func, op)
            .attributes(attributes.toHashMap())
            .log()
    }

    @ReactMethod
    fun logError(error: String, method: String, attributes: ReadableMap) {
        Hudlog.logError(error, method, attributes.toHashMap())
    }

    @ReactMethod
    fun logWarn(
        message: String,
        method: String,
        attributes: ReadableMap
    ) {
        // The attributes are folded into the message text rather than passed as a map, as they are
        // in logError.
        Hudlog.w(
            method,
            mergeAttributes(message, attributes),
            sensitiveInfo = true
        )
    }

    @ReactMethod
    fun logInfo(
        message: String,
        method: String,
        attributes: ReadableMap
    ) {
        Hudlog.i(
            method,
            mergeAttributes(message, attributes),
            sensitiveInfo = true
        )
    }

    @ReactMethod
    fun flushAndUpload(promise: Promise) {
        // Resolves as soon as the upload is handed to the logger; it does not wait for the upload
        // to finish.
        if (uploadLogFiles()) {
            promise.resolve(true)
        } else {
            // This is reached only when setup has not supplied an upload URL and app name.
            promise.reject(IllegalArgumentException("Unable to upload log file"))
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // No-op
    }

    override fun onActivityResumed(activity: Activity) {
        // No-op
    }

    override fun onActivityPaused(activity: Activity) {
        // No-op
    }

    override fun onActivityStopped(activity: Activity) {
        // Each activity stop sends the logs collected so far. Before setup, this just writes the
        // warning in uploadLogFiles.
        uploadLogFiles()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // No-op
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // No-op
    }

    override fun onActivityDestroyed(activity: Activity) {
        val application = reactApplicationContext.applicationContext as? Application
        // Only an activity destroyed after its React instance has gone ends stop-triggered uploads;
        // a rotation or another screen closing keeps them for the rest of the session.
        if (application != null && !reactApplicationContext.hasActiveReactInstance()) {
            application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    private fun uploadLogFiles(): Boolean {
        // Both fields are set together in setup, so before setup this always returns false.
        if (uploadURL == null || appName == null) {
            Hudlog.w(
                TAG,
                "Upload not started. One or more mandatory attributes missing. uploadURL=$uploadURL, appName=$appName"
            )
            return false
        }

        Hudlog.uploadLogFiles(
            application = reactApplicationContext,
            baseUrl = uploadURL,
            userAgent = String.format(Locale.US, USER_AGENT_FORMAT, appName, applicationVersion)
        )
        return true
    }

    private fun mergeAttributes(
        message: String,
        attributes: ReadableMap
    ): String {
        val hashAttributes = attributes.toHashMap()
        // An empty attribute map leaves the message unchanged; otherwise the formatted attributes
        // follow a single space.
        return if (hashAttributes.isEmpty()) message else "$message ${attributeFormatter.format(hashAttributes)}"
    }
}

private const val TAG = "HudlLoggerBridgeModule"

private const val DIRNAME_LOGS = "logs"
private const val USER_AGENT_FORMAT = "%s,%s"

/**
 * On API 33 and later this uses the PackageInfoFlags overload; older releases take the deprecated
 * int-flags overload, and both get the same flags value.
 */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
}
