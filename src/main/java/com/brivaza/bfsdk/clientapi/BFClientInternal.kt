package com.brivaza.bfsdk.clientapi

import okhttp3.HttpUrl

fun getBaseUrl(domain: String?, defaultBaseUrl: String): String {
    // Only this exact local address gets plain http; every other non-null domain gets https.
    if (domain == "127.0.0.1:8080") {
        return "http://127.0.0.1:8080/"
    } else if (domain == null) {
        return defaultBaseUrl
    } else {
        return createBaseUrlFrom(domain)
    }
}

fun createBaseUrlFrom(providedDomain: String): String {
    return HttpUrl.Builder()
        .scheme("https")
        .host(providedDomain)
        .build()
        .toString()
}
