/*
 * Holds one lazily built, process-wide OkHttp client with 5-second read and connect timeouts and a
 * user agent interceptor, handed out by getOkHttpClient.
 */
package com.brivaza.bfsdk.clientapi

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object OkHttpProvider {
    private var okHttpClient: OkHttpClient? = null

    /**
     * Seconds; this is shorter than the 30-second default used by BFClientInternal.
     */
    private const val REQUEST_TIMEOUT = 5L

    // The client is built once and reused; later arguments are ignored.
    fun getOkHttpClient(
        appName: String = "undefined",
        appVersionName: String = "undefined",
        isMobileApp: Boolean? = null,
    ): OkHttpClient {
        if (okHttpClient == null) {
            okHttpClient = OkHttpClient.Builder()
                .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(UserAgentInterceptor(appName, appVersionName, isMobileApp))
                .build()
        }
        return okHttpClient!!
    }
}
