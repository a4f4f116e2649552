/*
 * Sets a User-Agent header on each outgoing OkHttp request, built from three products: the SDK,
 * the host app and the Android device. The original request is copied with the header set, then
 * passed on down the chain.
 */
package com.brivaza.bfsdk.clientapi

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor class for setting User-Agent HTTP header
 * @property appName String
 * @property appVersion String
 * @property isMobileApp Boolean?
 * @constructor
 */
class UserAgentInterceptor(
    val appName: String,
    val appVersion: String,
    val isMobileApp: Boolean?
): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest  = chain.request()
        // A null flag gives "undefined", so the header is still built when the platform is
        // unknown.
        val platform = if (isMobileApp == null) "undefined" else if (isMobileApp) "Mobile" else "TV"

        val userAgentProducts = arrayListOf (
            UserAgentProduct("bfandroidsdk", "2.1.8", listOf("BFSDK")),
            UserAgentProduct(appName.lowercase().replace(" ", "-"), appVersion.lowercase(), listOf("App", platform)),
            UserAgentProduct("Android", Build.VERSION.RELEASE, listOf("${Build.MANUFACTURER} ${Build.MODEL} API ${Build.VERSION.SDK_INT}"))
        )

        // header() replaces any existing User-Agent, and the products are joined by spaces, e.g.
        // app "My App" gives "bfandroidsdk/2.1.8 (BFSDK) my-app/1.0 (App, TV) …".
        return chain.proceed(originRequest.newBuilder().header("User-Agent", userAgentProducts.joinToString(" ")).build())
    }

}
