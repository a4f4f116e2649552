/*
 * Builds the SDK's auth and purchase URLs. Each one embeds an app deep link, made of scheme, host,
 * path and query items, as an encoded redirect query parameter. The base URL and current domain
 * are lambdas read on every call, so a later change to either applies to the next URL built.
 */
package com.brivaza.bfsdk.clientapi.implementations

import android.net.Uri
import com.brivaza.bfsdk.clientapi.getBaseUrl
import com.brivaza.bfsdk.clientapi.interfaces.BFClientUrlBuilder
import com.brivaza.bfsdk.models.enums.BFEndPoints
import okhttp3.HttpUrl.Companion.toHttpUrl

class BFClientUrlBuilderImpl(val baseUrl: () -> String, val currentDomain: () -> String) : BFClientUrlBuilder {
    override fun defaultAuthCodeUrlString(inDomain: String?): String {
        return defaultAuthCodeUrl(inDomain = inDomain ?: currentDomain()).toString()
    }
    
    override fun defaultAuthCodeUrl(inDomain: String?): Uri {
        return BFEndPoints.DefaultAuthCodeUrl.createUri(inDomain ?: currentDomain())
    }
    
    override fun tokenUserLoginUrl(
        deviceGuid: String,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String>,
        inDomain: String?
    ): String {
        val baseUrl = getBaseUrl(inDomain, baseUrl())
        val appScheme = Uri
            .EMPTY
            .buildUpon()
            .scheme(scheme)
            .authority(host)
            .path(path)
        
        for (query in redirectQueryItems) {
            appScheme.appendQueryParameter(query.key, query.value)
        }
        
        return baseUrl.toHttpUrl()
            .newBuilder()
            .addPathSegments("auth/app")
            .addQueryParameter("device_guid", deviceGuid)
            .addQueryParameter("redirect", appScheme.build().toString())
            .build()
            .toString()
    }
    
    override fun payWallRedirectUrl(
        code: String,
        broadcastID: Long,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String>,
        inDomain: String?
    ): String {
        
        val baseUrl = getBaseUrl(inDomain, baseUrl())
        val appScheme = Uri
            .EMPTY
            .buildUpon()
            .scheme(scheme)
            .authority(host)
            .path(path)
        
        for (query in redirectQueryItems) {
            appScheme.appendQueryParameter(query.key, query.value)
        }
        
        return Uri.parse(baseUrl)
            .buildUpon()
            .path("purchase/broadcast/$broadcastID")
            .appendQueryParameter("code", code)
            .appendQueryParameter("redirect", appScheme.build().toString())
            .build()
            .toString()
    }
}
