/*
 * Runs on the logger's background thread and turns queued requests into lines in a rolling log
 * file. Hudlogger posts messages whose what code selects a kind and whose obj carries the matching
 * params. handleMessage dispatches each one, and each internal method adds user, team, device and
 * timestamp attributes, builds a Log through LogCreator and appends its string to the current
 * file. An upload request first switches to a new file name, then queues every existing LOG_*.log
 * file with LogUploader. mFileName, mUserId and mCurrentTeamId are the state these steps share.
 */
package com.elritec.jarvis.logging.sumo.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.elritec.jarvis.logging.sumo.Log;
import com.elritec.jarvis.logging.sumo.Logger;
import com.elritec.jarvis.logging.sumo.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class LogHandler extends Handler {

    /**
     * Codes shared with Hudlogger; they must stay distinct, because handleMessage switches on
     * them.
     */
    static final int MSG_USAGE_LOG = 9;
    static final int MSG_ERROR_LOG = 10;
    static final int MSG_UPLOAD = 11;
    static final int MSG_LOG = 12;

    private final Logger mLogger;

    private String mFileName;
    private String mUserId;
    private String mCurrentTeamId;

    private LogCreator mLogCreator;

    private final Map<String, Object> mDetailedDeviceAttributes;
    private final String mPlatform;
    private final String mApp;

    private static final String TAG = "FileLogging";

    private static final ThreadLocal<DateFormat> LOG_FILENAME_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("MM_dd_yyy_kk.mm.ss.SSS", Locale.US);
        }
    };

    LogHandler(final HandlerThread thread,
               final Logger logger,
               final String app,
               final String platform,
               final String appVersion,
               final String deviceModel) {
        super(thread.getLooper());

        mLogger = logger;
        // Only the name is chosen here; the file itself is created on the first append.
        mFileName = newFileName();
        mApp = app;
        mPlatform = platform;
        mLogCreator = createLogCreator();
        // Built once; the same map instance is stored under Device in every record.
        mDetailedDeviceAttributes = LogUtils.createDetailedDeviceAttrs(appVersion, deviceModel);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_USAGE_LOG:
                // An obj of the wrong type throws IllegalArgumentException on the handler thread;
                // what values not listed below fall through and are ignored.
                Preconditions.checkArgument(msg.obj instanceof UsageLogParams);
                internalUsageLog((UsageLogParams) msg.obj);
                break;
            case MSG_ERROR_LOG:
                Preconditions.checkArgument(msg.obj instanceof ErrorLogParams);
                internalErrorLog((ErrorLogParams) msg.obj);
                break;
            case MSG_UPLOAD:
                Preconditions.checkArgument(msg.obj instanceof UploadLogParams);
                internalUploadLogFiles((UploadLogParams) msg.obj);
                break;
            case MSG_LOG:
                Preconditions.checkArgument(msg.obj instanceof GeneralLogParams);
                internalGeneralLog((GeneralLogParams) msg.obj);
                break;
        }
    }

    private void appendLogToFile(String log) {
        // Echoes the line at D first so logcat, when enabled, and listeners see it. d never queues
        // for Sumo, so this does not loop back into the handler.
        mLogger.d(TAG, log);

        try {
            File logFile = getLogFile(mLogger.getLogDirectory());
            Files.append(log + "\n", logFile, Charsets.UTF_8);
        } catch (IOException e) {
            // reportException logs at E with logToSumo false, so a write failure cannot trigger
            // another file write.
            mLogger.reportException(e);
        }
    }

    private void internalUploadLogFiles(UploadLogParams uploadLogParams) {
        Context appContext = uploadLogParams.getContext();
        String endpointUrl = uploadLogParams.getApiUrl();
        String userAgent = uploadLogParams.getUserAgent();

        mLogger.d(TAG, "uploadLogFiles() start");

        // Start a new file for the next log message
        mFileName = newFileName();
        List<File> logFiles = mLogger.getFilesInDir(mLogger.getLogDirectory());

        for (File logFile : logFiles) {
            // Ensure the file is a valid Log file that matches our LOG_ name
            if (logFile.getName().startsWith("LOG_") && logFile.getName().endsWith(".log")) {
                mLogger.d(TAG, "Queued " + logFile.getName() + " for upload.");
                // Each file becomes its own unique WorkManager job keyed by a hash of its path
                // with policy KEEP, so re-queuing a file whose job is still pending adds nothing.
                LogUploader.uploadFile(appContext, endpointUrl, userAgent, logFile.getAbsolutePath());
            }
        }

        mLogger.d(TAG, "uploadLogFiles() end");
    }

    private String newFileName() {
        Date date = new Date();
        String nameDate = LOG_FILENAME_DATE_FORMAT.get().format(date);
        return "LOG_" + nameDate + ".log";
    }

    private File getLogFile(File logDir) throws IOException {
        File logFile = new File(logDir, mFileName);

        // The result of mkdirs is ignored; if the directory still cannot be made, createNewFile
        // throws IOException, which appendLogToFile catches.
        if (!logFile.exists()) {
            logDir.mkdirs();
            logFile.createNewFile();
        }

        return logFile;
    }

    private LogCreator createLogCreator() {
        return new LogCreator(new LogStringFormatter());
    }

    private void addUserAndDeviceDetailsToAttributes(Map<String, Object> attributes) {
        // Null ids become Unknown. The Timestamp set here is then replaced by
        // LogCreator.createLogCommon with a later Date.
        attributes.put("CreatorUserId", mUserId == null ? "Unknown" : mUserId);
        attributes.put("Team", mCurrentTeamId == null ? "Unknown" : mCurrentTeamId);
        attributes.put("Device", mDetailedDeviceAttributes);
        attributes.put("Timestamp", new Date().toString());
    }

    private void internalGeneralLog(GeneralLogParams generalLogParams) {
        // Starts from a fresh map because GeneralLogParams carries no attributes.
        Map<String, Object> deviceDetails = new HashMap<>();
        addUserAndDeviceDetailsToAttributes(deviceDetails);

        Log log = mLogCreator.newGeneralLog(
                generalLogParams.getSeverity(),
                generalLogParams.getMessage(),
                mUserId,
                mApp,
                mPlatform,
                deviceDetails
        );

        appendLogToFile(log.toString());
    }

    private void internalUsageLog(UsageLogParams usageLogParams) {
        Map<String, Object> attributes = usageLogParams.getAttributes();
        String func = usageLogParams.getFunction();
        String operation = usageLogParams.getOperation();

        // One-argument i does not queue for Sumo, so this echo is not recorded twice. It prints
        // the caller's attributes before the added details.
        mLogger.i("MobileServices.logUsage()->" + func + " " + operation + " " + attributes);

        // Writes into the map taken from the params, so that map must be mutable.
        addUserAndDeviceDetailsToAttributes(attributes);

        Log log = mLogCreator.newInfoLog(
                func,
                operation,
                mUserId,
                mApp,
                mPlatform,
                attributes
        );

        // Marks usage records as audit entries; error and general records leave audit unset here.
        log.audit = true;

        String logAsString = log.toString();

        // Non-release builds also echo the full record at D, prefixed [UsageLog].
        if (!mLogger.isReleaseBuild()) {
            mLogger.debugFormat("UsageLog", "%s", logAsString);
        }

        appendLogToFile(logAsString);
    }

    private void internalErrorLog(ErrorLogParams errorLogParams) {
        String error = errorLogParams.getError();
        String method = errorLogParams.getMethod();
        Map<String, Object> attributes = errorLogParams.getAttributes();

        // One-argument e does not queue for Sumo, so this echo adds no second record.
        mLogger.e("MobileServices.logError()->Error: " + error + "\nMethod: " +
                method + "\nAttributes: " + attributes);

        // ErrorLogParams owns a private HashMap copy, so adding keys here leaves the caller's map
        // untouched.
        addUserAndDeviceDetailsToAttributes(attributes);

        final Log log = mLogCreator.newErrorLog(
                error,
                method,
                mUserId,
                mApp,
                mPlatform,
                attributes
        );

        final String logAsString = log.toString();

        if (!mLogger.isReleaseBuild()) {
            mLogger.debugFormat("ErrorLog", "%s", logAsString);
        }

        appendLogToFile(logAsString);
    }

    /**
     * Called from Hudlogger on the caller's thread; records built afterwards on the handler thread
     * pick up the new values.
     */
    void setUserAttributes(String userId, String currentTeamId) {
        mUserId = userId;
        mCurrentTeamId = currentTeamId;
    }
}
