package com.elritec.jarvis.logging.sumo

import android.content.Context
import android.util.Log
import com.elritec.jarvis.logging.sumo.internal.Hudlogger
import java.io.File

/**
 * App-wide entry point to the Hudlogger built by init. Before init (for example when WorkManager
 * runs LogUploaderWorker in a process where JS never called setup) log calls go only to logcat and
 * the rest do nothing.
 */
object Hudlog {

    @Volatile
    private var logger: Logger? = null

    fun init(
        releaseBuild: Boolean,
        appVersion: String?,
        deviceModel: String,
        logDir: File,
        app: String,
        platform: String
    ) {
        logger = Hudlogger(releaseBuild, appVersion, deviceModel, logDir, app, platform)
    }

    fun setLogcatEnabled(enabled: Boolean) {
        logger?.setLogcatEnabled(enabled)
    }

    fun setUserAttributes(userId: String?, currentTeamId: String?) {
        logger?.setUserAttributes(userId, currentTeamId)
    }

    fun logUsage(func: String, op: String): LogUsageBuilder = logger?.logUsage(func, op) ?: NoOpUsageBuilder

    fun logError(error: String?, method: String, attributes: Map<String, Any?>?) {
        logger?.logError(error, method, attributes)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        logger?.d(tag, msg) ?: Log.d(tag, msg)
    }

    fun i(tag: String, msg: String, sensitiveInfo: Boolean) {
        // sensitiveInfo is Logger's logToSumo flag: such lines also go to the file uploaded to Sumo.
        logger?.i(tag, msg, sensitiveInfo) ?: Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        logger?.w(tag, msg) ?: Log.w(tag, msg)
    }

    fun w(tag: String, msg: String, sensitiveInfo: Boolean) {
        logger?.w(tag, msg, sensitiveInfo) ?: Log.w(tag, msg)
    }

    @JvmStatic
    fun reportException(error: Throwable) {
        logger?.reportException(error) ?: Log.e("Hudl", Log.getStackTraceString(error))
    }

    fun uploadLogFiles(application: Context, baseUrl: String?, userAgent: String) {
        logger?.uploadLogFiles(application, baseUrl, userAgent)
    }

    private object NoOpUsageBuilder : LogUsageBuilder {
        override fun message(message: String?): LogUsageBuilder = this

        override fun attributes(attributes: Map<String, Any>?): LogUsageBuilder = this

        override fun log() {}
    }
}
