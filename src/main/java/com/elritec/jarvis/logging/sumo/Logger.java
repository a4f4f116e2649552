/*
 * Declares the logging client the app calls. It has overloads for messages with an optional tag,
 * and some of them take a logToSumo flag. It also covers trace, usage and error logs, exception
 * reports, log directory and file listing, and log file upload. Listeners for messages and
 * reported exceptions are registered through it. Usage logs are built in two steps: logUsage hands
 * back a LogUsageBuilder, and the entry is queued only when that builder's log() is called.
 */
package com.elritec.jarvis.logging.sumo;

import android.content.Context;

import com.elritec.jarvis.logging.sumo.interfaces.LoggingRunOnThread;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Logging client: logcat and listener output, Sumo file entries, usage and error logs, and log
 * file upload.
 */
public interface Logger {

    LoggingRunOnThread getRunOnThread();

    void setUserAttributes(String userId, String currentTeamId);

    void uploadLogFiles(Context applicationContext, String endpointUrl, String userAgent);

    void v(String msg);

    void v(String tag, String msg);

    void d(String msg);

    void d(String tag, String msg);

    void i(String msg);

    void i(String msg, boolean logToSumo);

    void i(String tag, String msg);

    void i(String tag, String msg, boolean logToSumo);

    void w(String msg);

    void w(String msg, boolean logToSumo);

    void w(String tag, String msg);

    void w(String tag, String msg, boolean logToSumo);

    void e(String msg);

    void e(String msg, boolean logToSumo);

    void e(String tag, String msg);

    void e(String tag, String msg, boolean logToSumo);

    void debugFormat(String tag, String format, Object... args);

    void logTrace(Map<String, Object> userAttributes);

    Map<String, Object> traceHelper(String actionString, Map<String, Object> params);

    /**
     * Nothing is queued by this call itself; the caller must finish the returned builder with
     * log().
     */
    LogUsageBuilder logUsage(Function func, Operation op);

    LogUsageBuilder logUsage(String func, String op);

    void internalUsageLog(String function, String operation, Map<String, Object> params);

    void logError(String error, String method, Map<String, Object> attributes);

    void reportException(Throwable error);

    List<File> getFilesInDir(File directory);

    void addReportedExceptionListener(ReportedExceptionListener reportedExceptionListener);

    void addLogMessageListener(LogMessageListener listener);

    File getLogDirectory();

    String getUserId();

    boolean isReleaseBuild();

    void setLogcatEnabled(boolean logcatEnabled);

    /**
     * Replaces the handle getRunOnThread returns; DefaultRunOnThread is a memberless
     * implementation of this type.
     */
    void setRunOnThread(LoggingRunOnThread runOnThread);
}
