/*
 * Holds a context, an API URL and a user agent, stored as given without null checks and exposed
 * through getters only.
 */
package com.elritec.jarvis.logging.sumo.internal;

import android.content.Context;

class UploadLogParams {
    private final String mApiUrl;
    private final Context mContext;
    private final String mUserAgent;

    UploadLogParams(Context context, String apiUrl, String userAgent) {
        mContext = context;
        mApiUrl = apiUrl;
        mUserAgent = userAgent;
    }

    String getApiUrl() {
        return mApiUrl;
    }

    Context getContext() {
        return mContext;
    }

    String getUserAgent() {
        return mUserAgent;
    }
}
