/*
 * Declares builders for the auth code, paywall redirect and token login URLs. Each one takes an
 * optional inDomain, which defaults to null. The redirect-style builders take a scheme, host and
 * path, plus extra query items that default to an empty map.
 */
package com.brivaza.bfsdk.clientapi.interfaces

import android.net.Uri

interface BFClientUrlBuilder {

    fun defaultAuthCodeUrl(inDomain: String? = null): Uri
    fun defaultAuthCodeUrlString(inDomain: String? = null): String

    /**
     * inDomain defaults to null.
     */
    fun payWallRedirectUrl(
        code: String,
        broadcastID: Long,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String> = emptyMap<String, String>(),
        inDomain: String? = null
    ): String

    fun tokenUserLoginUrl(
        deviceGuid: String,
        scheme: String,
        host: String,
        path: String,
        redirectQueryItems: Map<String, String> = emptyMap<String, String>(),
        inDomain: String? = null
    ): String

}
