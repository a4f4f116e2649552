package com.elritec.jarvis.logging.sumo.internal;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.elritec.jarvis.logging.sumo.Hudlog;

/**
 * Queues uploads of log files.
 */
public final class LogUploader {

    private static final String LOG_TAG = "FileLogging";

    private static final String UNIQUE_WORK_NAME = "HudlLogUploaderWork";

    /**
     * Will queue work using the {@link WorkManager} to upload the given log file.
     *
     * @param applicationContext Application context in which to operate.
     * @param endpointUrl The URL of the endpoint to which to send the request.
     * @param userAgent The User-Agent string to send with the request.
     * @param absoluteFilePath The absolute path to a log file to upload.
     */
    public static void uploadFile(Context applicationContext, String endpointUrl, String userAgent, String absoluteFilePath) {
        final Data workData = new Data.Builder()
                .putString("filePath", absoluteFilePath)
                .putString("apiUrl", endpointUrl)
                .putString("userAgent", userAgent)
                .build();

        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LogUploaderWorker.class)
                .setInputData(workData)
                .addTag("LogUploader")
                .build();

        Hudlog.d(LOG_TAG, "Enqueuing work to upload file [" + absoluteFilePath + "]");
        // One unique work name per file path hash. KEEP ignores a new request while work for that
        // path is still pending or running, so repeated upload calls do not duplicate it.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(UNIQUE_WORK_NAME + "_" + absoluteFilePath.hashCode(), ExistingWorkPolicy.KEEP, workRequest);
    }
}
