package com.brivaza.bfsdk.clientapi

import java.net.CookieManager
import okhttp3.JavaNetCookieJar

// shared cookie jar backed by a java.net CookieManager
object BFCookieJar {
    /**
     * There is one CookieManager for the whole process, so every client using this jar shares its
     * cookies.
     */
    val cookieJar: JavaNetCookieJar = JavaNetCookieJar(CookieManager())
}
