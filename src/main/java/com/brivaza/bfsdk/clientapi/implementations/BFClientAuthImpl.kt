/*
 * Sends authentication calls to the backend as JSON POSTs. Each method serializes its request
 * model with BFSerializable.serializer and picks the base URL through getBaseUrl from the optional
 * inDomain and the baseUrl provider. It appends the endpoint path, builds an OkHttp Request and
 * passes it to sender together with a lambda that decodes the response text into the matching
 * response type. The result reaches the caller only through the callback that sender receives, and
 * the class keeps no state between calls.
 */
package com.brivaza.bfsdk.clientapi.implementations

import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.getBaseUrl
import com.brivaza.bfsdk.clientapi.interfaces.BFClientAuth
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.request.AppAuthStartRequest
import com.brivaza.bfsdk.clientapi.request.Auth0BroadcastAuthRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserCodeRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLoginRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserStatusRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.AppAuthStartResponse
import com.brivaza.bfsdk.clientapi.response.Auth0BroadcastAuthResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserCodeResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLoginResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserStatusResponse
import com.brivaza.bfsdk.models.enums.BFEndPoints
import com.brivaza.bfsdk.models.enums.HTTPHeader
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl is a function, not a string, so it is read again on every request, and a change to the
 * base URL affects the next call without rebuilding this object.
 */
class BFClientAuthImpl(
    val sender: BFClientSender,
    val baseUrl: () -> String,
    val currentDomain: () -> String,
) : BFClientAuth {

    /**
     * Posts the status request to the TokenUserStatus path and lets sender decode the body into
     * TokenUserStatusResponse. This method returns nothing; success or APIError arrives through
     * callback.
     */
    override fun fetchTokenUserStatus(
        request: TokenUserStatusRequest,
        callback: Callback<TokenUserStatusResponse, APIError>,
        inDomain: String?
    ) {

        /// Build the URL
        val url = getBaseUrl(inDomain, baseUrl())
        // header() must yield a key/value pair for mapOf. If two entries share a key, the map
        // keeps only the last value.
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())

        /// Build the request parameters
        val builder = Request.Builder()
            .post(BFSerializable.serializer.encodeToString(request).toRequestBody())
            .url(url.toHttpUrl().newBuilder().addPathSegments(BFEndPoints.TokenUserStatus.path()).build())
        // addHeader appends rather than replaces, so the map is what prevents duplicate header
        // names here.
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
        // This local shadows the request parameter, so from here on request means the OkHttp
        // Request. The JSON body was already encoded from the parameter above, which is why that
        // step must stay before this line.
        val request = builder.build()

        /// Send the request
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<TokenUserStatusResponse>(it) })
    }
    
    /**
     * Still fully working: it posts to the AppAuthStart path the same way as the other methods,
     * and only the annotation marks it as replaced.
     */
    @Deprecated("This function is deprecated. Please use fetchTokenUserCode instead")
    override fun fetchAppAuthStart(
        request: AppAuthStartRequest,
        callback: Callback<AppAuthStartResponse, APIError>,
        inDomain: String?
    ) {

        /// Build the URL
        val url = getBaseUrl(inDomain, baseUrl())
        // toRequestBody() gets no media type, so the Content-Type header in this map is the only
        // place that declares the body as JSON.
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())

        /// Build the request parameters
        val builder = Request.Builder()
            .post(BFSerializable.serializer.encodeToString(request).toRequestBody())
            .url(url.toHttpUrl().newBuilder().addPathSegments(BFEndPoints.AppAuthStart.path()).build())
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
        val request = builder.build()

        /// Send the request
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<AppAuthStartResponse>(it) })
    }

    /**
     * This is the only method that also sends an Authorization header. The bearer value is read
     * from request.token while request still refers to the parameter, before the shadowing build()
     * further down.
     */
    override fun fetchAuth0BroadcastAuth(
        request: Auth0BroadcastAuthRequest,
        callback: Callback<Auth0BroadcastAuthResponse, APIError>,
        inDomain: String?
    ) {

        /// Build the URL
        val url = getBaseUrl(inDomain, baseUrl())
        // Both pairs go into one map. If the two header names were ever equal, only the bearer
        // entry would be kept.
        val headers = mapOf(
            HTTPHeader.ContentType("application/json").header(),
            HTTPHeader.BearerAuthorization(request.token).header()
        )

        /// Build the request parameters
        val builder = Request.Builder()
            .post(BFSerializable.serializer.encodeToString(request).toRequestBody())
            .url(url.toHttpUrl().newBuilder().addPathSegments(BFEndPoints.Auth0BroadcastAuth.path()).build())
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
        val request = builder.build()

        /// Send the request
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<Auth0BroadcastAuthResponse>(it) })
    }

    /**
     * Posts to the LogoutTokenUser path and decodes the reply into TokenUserLogOutResponse through
     * the same sender path.
     */
    override fun logOutTokenUser(
        request: TokenUserLogOutRequest,
        callback: Callback<TokenUserLogOutResponse, APIError>,
        inDomain: String?
    ) {

        /// Build the URL
        val url = getBaseUrl(inDomain, baseUrl())
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())

        /// Build the request parameters
        val builder = Request.Builder()
            .post(BFSerializable.serializer.encodeToString(request).toRequestBody())
            .url(url.toHttpUrl().newBuilder().addPathSegments(BFEndPoints.LogoutTokenUser.path()).build())
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
        val request = builder.build()

        /// Send the request
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<TokenUserLogOutResponse>(it) })
    }

    /**
     * Posts the login request to the LoginTokenUser path. url.toHttpUrl() throws if getBaseUrl
     * returns a string that is not a valid HTTP or HTTPS URL, so the exception is raised here and
     * not through callback.
     */
    override fun loginTokenUser(
        request: TokenUserLoginRequest,
        callback: Callback<TokenUserLoginResponse, APIError>,
        inDomain: String?
    ) {

        /// Build the URL
        val url = getBaseUrl(inDomain, baseUrl())
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())

        /// Build the request parameters
        val builder = Request.Builder()
            .post(BFSerializable.serializer.encodeToString(request).toRequestBody())
            .url(url.toHttpUrl().newBuilder().addPathSegments(BFEndPoints.LoginTokenUser.path()).build())
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
        val request = builder.build()

        /// Send the request
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<TokenUserLoginResponse>(it) })
    }
    
    /**
     * Posts to the FetchTokenUserCode path and decodes the reply into TokenUserCodeResponse,
     * following the same steps as the methods above.
     */
    override fun fetchTokenUserCode(
        request: TokenUserCodeRequest,
        callback: Callback<TokenUserCodeResponse, APIError>,
        inDomain: String?
    ) {

        /// Build the URL
        val url = getBaseUrl(inDomain, baseUrl())
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())

        /// Build the request parameters
        val builder = Request.Builder()
            .post(BFSerializable.serializer.encodeToString(request).toRequestBody())
            .url(url.toHttpUrl().newBuilder().addPathSegments(BFEndPoints.FetchTokenUserCode.path()).build())
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }
        val request = builder.build()

        /// Send the request
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<TokenUserCodeResponse>(it) })
    }
}
