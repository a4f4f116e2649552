/*
 * Checks a user token or an Auth0 access token against one broadcast through the client API and
 * returns an authenticated result or throws. authenticate picks a private path by token type. Each
 * path sends the token with the broadcast id and treats a thrown request the same as an
 * unauthorized reply. In that case it requests a user code for the device and throws it inside the
 * failure. Each success overwrites limits, and a failure leaves it unchanged.
 */
package com.brivaza.bfsdk.access.authentication

import com.brivaza.bfsdk.clientapi.interfaces.BFClientAuth
import com.brivaza.bfsdk.clientapi.interfaces.fetchAuth0BroadcastAuthAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchTokenUserCodeAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchTokenUserStatusAsync
import com.brivaza.bfsdk.clientapi.request.Auth0BroadcastAuthRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserCodeRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserStatusRequest
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BroadcastInfo

/**
 * Authenticates users to a broadcast with a user token or an Auth0 access token.
 *
 * ### Constructor Params
 * - [client]: [BFClientAuth] instance with init data.
 * - [domain]: Domain to use for requests.
 * - [broadcast]: Broadcast that the user is attempting to access.
 */
class BroadcastTokenAuthentication(
    private val client: BFClientAuth,
    private val domain: String,
    private val broadcast: BroadcastInfo
) : IAuthentication {
    /**
     * Assigned only when a reply is authorized, so it stays null until the first successful
     * authenticate call.
     */
    override var limits: AppAuthLimits? = null

    override suspend fun authenticate(
        user: UserAuthenticationInfo,
        deviceGuid: String
    ): AuthenticationSuccess {
        // Each token type maps to its own private request path.
        return when (user.type){
            BroadcastAuthenticationType.UserToken -> {fetchTokenUserStatusAsync(user.token, deviceGuid)}
            BroadcastAuthenticationType.Auth0AccessToken -> {fetchAuth0BroadcastAuthAsync(user.token, deviceGuid)}
            }
    }
    private suspend fun fetchAuth0BroadcastAuthAsync(
        accessToken: String,
        deviceGuid: String
    ): AuthenticationSuccess {
        val requestBody = Auth0BroadcastAuthRequest(
            token = accessToken,
            broadcastId = broadcast.id
        )
        // A failed request is treated as not authorized
        val apiAuth = runCatching {
            client.fetchAuth0BroadcastAuthAsync(requestBody, domain)
        }.getOrNull()
        // A null apiAuth (the request threw) and a reply with authorized false both take the else
        // branch.
        val authResponse = if (null != apiAuth && apiAuth.authorized) {
            limits = apiAuth.limit
            val authenticatedBroadcast = Authentication(broadcast, apiAuth.limit)
            AuthenticationSuccess.Authenticated(authenticatedBroadcast)
        } else {
            val codeRequest = TokenUserCodeRequest(
                deviceGuid = deviceGuid, broadcastId = broadcast.id
            )
            // This call is not inside runCatching, so if it throws, that exception reaches the
            // caller instead of the access failure.
            val codeResponse = client.fetchTokenUserCodeAsync(codeRequest, domain)
            // A denied user gets no return value; the code from the reply travels in the exception
            // instead.
            throw AuthenticationFailure.UserDoesNotHaveAccessToContent(codeResponse.code)
        }
        return authResponse
    }
        private suspend fun fetchTokenUserStatusAsync(
            userToken: String,
            deviceGuid: String
        ): AuthenticationSuccess {
            val requestBody = TokenUserStatusRequest(
                token = userToken, broadcastId = broadcast.id
            )
            // A failed request is treated as not authorized
            val apiAuth = runCatching {
                client.fetchTokenUserStatusAsync(requestBody, domain)
            }.getOrNull()
            // Same rule as the Auth0 path: only a non-null reply with authorized true succeeds.
            val authResponse = if (null != apiAuth && apiAuth.authorized) {
                limits = apiAuth.limit
                val authenticatedBroadcast = Authentication(broadcast, apiAuth.limit)
                AuthenticationSuccess.Authenticated(authenticatedBroadcast)
            } else {
                val codeRequest = TokenUserCodeRequest(
                    deviceGuid = deviceGuid, broadcastId = broadcast.id
                )
                // As on the Auth0 path, a failure here is not caught and propagates.
                val codeResponse = client.fetchTokenUserCodeAsync(codeRequest, domain)
                throw AuthenticationFailure.UserDoesNotHaveAccessToContent(codeResponse.code)
            }
            return authResponse
    }
}
