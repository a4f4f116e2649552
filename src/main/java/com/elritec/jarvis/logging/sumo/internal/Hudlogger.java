/*
 * Front end of the logging client. Each level method (v/d/i/w/e) optionally echoes to Android
 * logcat and formats a timestamped line for registered LogMessageListeners. When logToSumo is
 * true, it also posts a GeneralLogParams message to a LogHandler. Usage, error and upload requests
 * are likewise wrapped in parameter objects and posted to that handler, which runs on one
 * background HandlerThread started in the constructor, so file work happens one request at a time,
 * off the caller's thread. User id and team are kept here and pushed to the handler by
 * setUserAttributes.
 */
package com.elritec.jarvis.logging.sumo.internal;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.elritec.jarvis.logging.sumo.Function;
import com.elritec.jarvis.logging.sumo.LogMessageListener;
import com.elritec.jarvis.logging.sumo.LogUsageBuilder;
import com.elritec.jarvis.logging.sumo.Logger;
import com.elritec.jarvis.logging.sumo.Operation;
import com.elritec.jarvis.logging.sumo.ReportedExceptionListener;
import com.elritec.jarvis.logging.sumo.interfaces.LoggingRunOnThread;
import com.elritec.jarvis.logging.sumo.internal.defaults.DefaultRunOnThread;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sumologic logger client for Android.
 * <p>
 * This is a logging client, class can be called to perform logging, reading log files,
 * and uploading them.
 */
public final class Hudlogger implements Logger {

    /**
     * Sets, so adding the same listener twice registers it once. Listeners are never removed.
     * Copy-on-write, so any thread may add one while another thread logs through them.
     */
    private Set<ReportedExceptionListener> mReportedExceptionListeners;
    private Set<LogMessageListener> mLogListeners;

    /**
     * False until setLogcatEnabled(true), so by default messages skip logcat and reach only
     * listeners and, when asked, the handler.
     */
    private boolean mLogcatEnabled;
    private final boolean mReleaseBuild;
    private final File mLogDirectory;
    private final LogHandler mLogHandler;

    /**
     * Null until setRunOnThread is called; getRunOnThread then falls back to the shared default
     * instance.
     */
    private LoggingRunOnThread mRunOnThread;

    private String mUserId;

    private static final String THREAD_NAME = "FileLogger";

    /**
     * Holder idiom: the JVM initialises this nested class, and so the DefaultRunOnThread, only on
     * the first getDefaultRunOnThread call, and class initialisation is thread-safe.
     */
    private static class LazyDefaultRunOnThreadHolder {
        static final LoggingRunOnThread INSTANCE = new DefaultRunOnThread();
    }

    private static LoggingRunOnThread getDefaultRunOnThread() {
        return LazyDefaultRunOnThreadHolder.INSTANCE;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each logging thread gets its own instance. The "kk"
     * pattern is the 1 to 24 hour, so the hour after midnight prints as 24.
     */
    private static final ThreadLocal<DateFormat> LOG_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("MM-dd kk:mm:ss.SSS", Locale.US);
        }
    };

    public Hudlogger(
            boolean releaseBuild,
            String appVersion,
            String deviceModel,
            File logDir,
            String app,
            String platform
    ) {
        mReportedExceptionListeners = new CopyOnWriteArraySet<ReportedExceptionListener>();
        mLogListeners = new CopyOnWriteArraySet<LogMessageListener>();
        mReleaseBuild = releaseBuild;

        mLogDirectory = logDir;

        // The thread must already be running before LogHandler is built, because the handler takes
        // its Looper from it.
        final HandlerThread thread = createStartedHandlerThread();

        mLogHandler = new LogHandler(thread, this, app, platform, appVersion, deviceModel);
    }

    private HandlerThread createStartedHandlerThread() {
        HandlerThread thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return thread;
    }

    @Override
    public LoggingRunOnThread getRunOnThread() {
        return mRunOnThread != null ? mRunOnThread : getDefaultRunOnThread();
    }

    @Override
    public void setUserAttributes(String userId, String currentTeamId) {
        mUserId = userId;
        // Also kept here so getUserId can answer directly on the caller's thread.
        mLogHandler.setUserAttributes(userId, currentTeamId);
    }

    @Override
    public void uploadLogFiles(Context applicationContext, String endpointUrl, String userAgent) {
        UploadLogParams uploadLogParams = new UploadLogParams(applicationContext, endpointUrl, userAgent);
        // Queued behind any messages already posted, so lines logged before this call are written
        // to their file before the handler scans the directory for upload.
        mLogHandler.obtainMessage(LogHandler.MSG_UPLOAD, uploadLogParams).sendToTarget();
    }

    @Override
    public void v(String msg) {
        v("Hudl", msg);
    }

    @Override
    public void v(String tag, String msg) {
        if (mLogcatEnabled) {
            Log.v(tag, msg);
        }
        addLogInternal("V", tag, msg, false);
    }

    @Override
    public void d(String msg) {
        d("Hudl", msg);
    }

    @Override
    public void d(String tag, String msg) {
        if (mLogcatEnabled)
            Log.d(tag, msg);
        addLogInternal("D", tag, msg, false);
    }

    @Override
    public void i(String msg) {
        i("Hudl", msg);
    }

    @Override
    public void i(final String msg, final boolean logToSumo) {
        i("Hudl", msg, logToSumo);
    }

    @Override
    public void i(String tag, String msg) {
        i(tag, msg, false);
    }

    /**
     * Queues for Sumo only when logToSumo is true. The one- and two-argument overloads pass false,
     * so plain i calls reach only logcat and listeners; w and e behave the same way.
     */
    @Override
    public void i(String tag, String msg, final boolean logToSumo) {
        if (mLogcatEnabled) {
            Log.i(tag, msg);
        }
        addLogInternal("I", tag, msg, logToSumo);
    }

    @Override
    public void w(String msg) {
        w("Hudl", msg);
    }

    @Override
    public void w(final String msg, final boolean logToSumo) {
        w("Hudl", msg, logToSumo);
    }

    @Override
    public void w(String tag, String msg) {
        w(tag, msg, false);
    }

    @Override
    public void w(String tag, String msg, final boolean logToSumo) {
        if (mLogcatEnabled) {
            Log.w(tag, msg);
        }
        addLogInternal("W", tag, msg, logToSumo);
    }

    @Override
    public void e(String msg) {
        e("Hudl", msg);
    }

    @Override
    public void e(final String msg, final boolean logToSumo) {
        e("Hudl", msg, logToSumo);
    }

    @Override
    public void e(String tag, String msg) {
        e(tag, msg, false);
    }

    @Override
    public void e(String tag, String msg, final boolean logToSumo) {
        if (mLogcatEnabled) {
            Log.e(tag, msg);
        }
        addLogInternal("E", tag, msg, logToSumo);
    }

    /**
     * Example: w("x") becomes w("Hudl", "x", false) and then addLogInternal("W", "Hudl", "x",
     * false), so nothing is queued and listeners receive the formatted line.
     */
    private void addLogInternal(final String logLevel, final String tag, final String msg, final boolean logToSumo) {
        if (mLogHandler == null) {
            return;
        }

        // Only the level letter and message are queued; the tag is not part of the Sumo record.
        if (logToSumo) {
            final GeneralLogParams logParams = new GeneralLogParams(logLevel, msg);
            mLogHandler.obtainMessage(LogHandler.MSG_LOG, logParams).sendToTarget();
        }

        // Produces "<MM-dd kk:mm:ss.SSS> W/Hudl (<thread id>): x" with priority "W". Listeners run
        // synchronously on the logging thread.
        informDelegates(LOG_DATE_FORMAT.get().format(new Date()) +
                " " + logLevel + "/" + tag + " (" + Thread.currentThread().getId() + "): " + msg, logLevel);
    }

    @Override
    public void debugFormat(String tag, String format, Object... args) {
        // Formats twice: the inner call fills the caller's format, and the outer call wraps the
        // result. For example, tag UsageLog with "%s" and "a" gives "[UsageLog] a", logged at D
        // under tag Hudl.
        d("Hudl", String.format("[%s] %s", tag, String.format(format, args)));
    }

    @Override
    public void logTrace(final Map<String, Object> userAttributes) {
        logUsage(com.elritec.jarvis.logging.sumo.Log.CoreFunctions.Trace,
                com.elritec.jarvis.logging.sumo.Log.CoreOperations.User)
                .attributes(userAttributes)
                .log();
    }

    @Override
    public Map<String, Object> traceHelper(final String actionString, final Map<String, Object> params) {
        Map<String, Object> mapToReturn;
        // Copies the map so the caller's map is left unchanged. For example, params {a=1} with
        // "Tap" gives {a=1, Action=Tap}, and null params give {Action=Tap}; an existing Action key
        // is overwritten.
        if (null == params) {
            mapToReturn = new HashMap<>();
        } else {
            mapToReturn = new HashMap<>(params);
        }
        mapToReturn.put("Action", actionString);

        return mapToReturn;
    }

    @Override
    public LogUsageBuilder logUsage(final Function func, final Operation op) {
        // A null func or op also fails here, because instanceof is false for null, and the call
        // throws IllegalArgumentException. The enum's toString, which is its name unless
        // overridden, becomes the string.
        Preconditions.checkArgument(func instanceof Enum && op instanceof Enum, "Func and Op must be Enums that extend from `Function` or `Operation");

        return logUsage(func.toString(), op.toString());
    }

    @Override
    public LogUsageBuilder logUsage(final String func, final String op) {
        // Creates a new builder on every call; nothing is queued until that builder's log() runs.
        return new HudlogUsageBuilder(this, func, op);
    }

    @Override
    public void internalUsageLog(final String function, final String operation, Map<String, Object> params) {
        // Reached from HudlogUsageBuilder.log after its null checks on function and operation.
        UsageLogParams usageLogParams = new UsageLogParams(function, operation, params);
        mLogHandler.obtainMessage(LogHandler.MSG_USAGE_LOG, usageLogParams).sendToTarget();
    }

    @Override
    public void logError(String error, String method, Map<String, Object> attributes) {
        // ErrorLogParams copies the attributes, so the caller may reuse its map once this returns.
        final ErrorLogParams errorLogParams = new ErrorLogParams(error, method, attributes);
        mLogHandler.obtainMessage(LogHandler.MSG_ERROR_LOG, errorLogParams).sendToTarget();
    }

    @Override
    public void reportException(Throwable error) {
        // Listeners run first, on the calling thread. In non-release builds the stack trace is
        // then logged at E with logToSumo false, so it reaches logcat and listeners but is not
        // queued for Sumo.
        for (ReportedExceptionListener delegate : mReportedExceptionListeners) {
            delegate.onExceptionReported(error);
        }

        if (!mReleaseBuild) {
            e(Log.getStackTraceString(error));
        }
    }

    @Override
    public List<File> getFilesInDir(File directory) {
        List<File> files;
        // listFiles returns null when the path is not a directory or cannot be read. Both that
        // case and an empty directory give an empty immutable list; otherwise the list is
        // fixed-size.
        File[] fileArr = directory.listFiles();
        if (fileArr == null || fileArr.length == 0) {
            files = Collections.emptyList();
        } else {
            files = Arrays.asList(fileArr);
        }
        return files;
    }

    @Override
    public void addReportedExceptionListener(ReportedExceptionListener reportedExceptionListener) {
        mReportedExceptionListeners.add(reportedExceptionListener);
    }

    @Override
    public void addLogMessageListener(LogMessageListener listener) {
        mLogListeners.add(listener);
    }

    private void informDelegates(String message, String priority) {
        // Called synchronously, so a slow listener delays every logging call.
        for (LogMessageListener listener : mLogListeners) {
            listener.onLogMessageReceived(message, priority);
        }
    }

    @Override
    public File getLogDirectory() {
        return mLogDirectory;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public boolean isReleaseBuild() {
        return mReleaseBuild;
    }

    @Override
    public void setLogcatEnabled(boolean logcatEnabled) {
        mLogcatEnabled = logcatEnabled;
    }

    @Override
    public void setRunOnThread(LoggingRunOnThread runOnThread) {
        mRunOnThread = runOnThread;
    }
}
