/*
 * Uploads one log file, named by the work input's file path, as a JSON POST to the input API URL
 * through a shared OkHttp client. doWork checks the input, handles missing and empty files without
 * any request, then calls uploadLogFile and maps its status code or exception to a WorkManager
 * result. Only an HTTP 200 deletes the file and succeeds. Other statuses and IO errors ask for a
 * retry, while bad input or other exceptions fail the work.
 */
package com.elritec.jarvis.logging.sumo.internal;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elritec.jarvis.logging.sumo.Hudlog;
import com.elritec.jarvis.logging.sumo.LogUploadException;
import com.elritec.jarvis.logging.sumo.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public final class LogUploaderWorker extends Worker {
    private static final String LOG_TAG = "FileLogging";

    public LogUploaderWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Holder idiom: the client is built on first use of INSTANCE and then shared by every worker
     * run, so connections are reused; BASIC logging records request and response lines only.
     */
    private static class OkHttpClientHolder {
        private static final OkHttpClient INSTANCE = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)).build();
    }

    @Override
    public Result doWork() {
        String filePath = getInputData().getString("filePath");
        String apiUrl = getInputData().getString("apiUrl");
        String userAgent = getInputData().getString("userAgent");

        Hudlog.d(LOG_TAG, "doWork() received file [" + filePath + "] to upload.");
        // Missing or blank input fails at once rather than retrying, since a rerun would get the
        // same input.
        if (filePath == null || apiUrl == null || userAgent == null 
                || filePath.isEmpty() || apiUrl.isEmpty() || userAgent.isEmpty()) {
            Hudlog.d(LOG_TAG, "Invalid input data.");
            return Result.failure();
        }

        File file = new File(filePath);

        // A missing file counts as success, so the work ends instead of retrying forever.
        if (!file.exists()) {
            Hudlog.d(LOG_TAG, "File doesn't exist. Likely already uploaded.");
            return Result.success();
        } else if (file.length() == 0L) {
            Hudlog.d(LOG_TAG, "File was empty, deleting.");
            if (!file.delete()) {
                Hudlog.d(LOG_TAG, "Failed to delete empty file.");
            }
            return Result.success();
        }

        try {
            Pair<Integer, String> pair = uploadLogFile(file, apiUrl, userAgent);

            // Only exactly 200 counts as uploaded; any other code, 201 included, keeps the file
            // and falls through to retry.
            if (pair.first == HttpURLConnection.HTTP_OK) {
                Hudlog.d(LOG_TAG, "Uploaded " + file.getName());
                if (!file.delete()) {
                    Hudlog.d(LOG_TAG, "Failed to delete uploaded file.");
                }
                return Result.success();
            } else {
                Hudlog.d(LOG_TAG, "Failed to upload " + file.getName() + ", Status: " + pair.first);
                // A status of 0 is logged but not reported.
                if (pair.first != 0) {
                    Hudlog.reportException(new LogUploadException(pair.first + ":" + pair.second));
                }
            }
        } catch (IOException e) {
            Hudlog.d(LOG_TAG, "Failed to upload " + file.getName() + ", IO - " + e.getLocalizedMessage());
            // Network and file-read IO errors are treated as transient, leaving the file in place
            // for the retry.
            return Result.retry();
        } catch (Exception e) {
            Hudlog.d(LOG_TAG, "Failed to upload " + file.getName() + ", " + e.getLocalizedMessage());
            Hudlog.reportException(e);
            return Result.failure();
        }

        // Reached only after a non-200 response; the file stays on disk so the next run sends it
        // again.
        return Result.retry();
    }

    private Pair<Integer, String> uploadLogFile(@NonNull File file, @NonNull String apiUrl, @NonNull String userAgent) throws IOException {
        // The whole file is read into memory and escaped by JSONObject.quote, so a line break or
        // quote in the log stays valid JSON inside {"message": "..."}.
        String text = "{ \"message\": " + JSONObject.quote(FileUtil.readText(file)) + " }";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(text, JSON);

        Request request = new Request.Builder()
                .url(apiUrl)
                .header("User-Agent", userAgent)
                .header("hudl-os-version", Build.VERSION.RELEASE)
                .header("hudl-device-make", Build.MANUFACTURER)
                .header("hudl-device-model", Build.MODEL)
                .header("Content-Type", "application/json")
                .post(body)
                .build();

        // try-with-resources closes the response; the body is read in full before that, because it
        // can't be read after close.
        try (Response response = getOkHttpClientInstance().newCall(request).execute()) {
            int code = response.code();
            String responseBody = null;
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            return new Pair<>(code, responseBody);
        }
    }

    @NonNull
    private static OkHttpClient getOkHttpClientInstance() {
        return OkHttpClientHolder.INSTANCE;
    }

}
