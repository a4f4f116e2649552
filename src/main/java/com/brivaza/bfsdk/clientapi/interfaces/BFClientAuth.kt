package com.brivaza.bfsdk.clientapi.interfaces

import com.brivaza.bfsdk.clientapi.Callback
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
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.isActive

/**
 * Interface for auth api calls
 */
interface BFClientAuth {
    /**
     * Kept only for existing callers. New code goes through fetchTokenUserCode, and
     * fetchAppAuthStartAsync below carries the same deprecation.
     */
    @Deprecated("This function is deprecated. Please use fetchTokenUserCode instead")
    /**
     * Create a new app code to return back to App to use auth process
     *
     * @param request app auth start request
     * @param callback result call back
     * @param inDomain domain to call request on
     */
    fun fetchAppAuthStart(request: AppAuthStartRequest, callback: Callback<AppAuthStartResponse, APIError>, inDomain: String? = null)

    /**
     * Fetches auth0 broadcast auth
     *
     * @param request auth0 broadcast auth request
     * @param callback result call back
     * @param inDomain domain to call request on
     */
    fun fetchAuth0BroadcastAuth(request: Auth0BroadcastAuthRequest, callback: Callback<Auth0BroadcastAuthResponse, APIError>, inDomain: String? = null)

    /**
     * Generates unique user's token
     *
     * @param request token user code request
     * @param callback result call back
     * @param inDomain domain to call request on
     */
    fun fetchTokenUserCode(request: TokenUserCodeRequest, callback: Callback<TokenUserCodeResponse, APIError>, inDomain: String? = null)

    /**
     * Checks a unique user token status
     *
     * @param request token user status request
     * @param callback result call back
     * @param inDomain domain to call request on
     */
    fun fetchTokenUserStatus(request: TokenUserStatusRequest, callback: Callback<TokenUserStatusResponse, APIError>, inDomain: String? = null)

    /**
     * Logs out a unique user's token
     *
     * @param request token user log out request
     * @param callback result call back
     * @param inDomain domain to call request on
     */
    fun logOutTokenUser(request: TokenUserLogOutRequest, callback: Callback<TokenUserLogOutResponse, APIError>, inDomain: String? = null)

    /**
     * Authenticates a unique user's token
     *
     * @param request token user login request
     * @param callback result call back
     * @param inDomain domain to call request on
     */
    fun loginTokenUser(request: TokenUserLoginRequest, callback: Callback<TokenUserLoginResponse, APIError>, inDomain: String? = null)
}

/**
 * Silences the warning from calling the deprecated fetchAppAuthStart inside this wrapper, which is
 * itself deprecated.
 */
@Suppress("DEPRECATION")
/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver auth api
 * @param request app auth start request
 * @param inDomain domain to make call on
 */
@Deprecated("This function is deprecated. Please use fetchTokenUserCode instead")
suspend fun BFClientAuth.fetchAppAuthStartAsync(request: AppAuthStartRequest, inDomain: String? = null): AppAuthStartResponse = suspendCancellableCoroutine { cont ->
    this.fetchAppAuthStart(request, object: Callback<AppAuthStartResponse, APIError> {
        // suspendCancellableCoroutine allows one resume only, and a second resume throws
        // IllegalStateException. So an implementation must invoke onSuccess or onFailure at most
        // once per request.
        override fun onSuccess(result: AppAuthStartResponse) {
            // isActive on a context with no Job is true, so this returns early only when the Job
            // is cancelled or finished. In that case the result is dropped: cancelling the Job has
            // already resumed the caller with a CancellationException.
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            // The same Job check applies to failures, so an error arriving after cancellation is
            // discarded, not thrown.
            if(!cont.context.isActive) {
                return
            }
            // APIError is a Throwable, so the caller sees it thrown from fetchAppAuthStartAsync
            // and must catch it around the call.
            cont.resumeWithException(t)
        }
    },
        inDomain
    )
}

/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver auth api
 * @param request token user login request
 * @param inDomain domain to call request on
 */
suspend fun BFClientAuth.loginTokenUserAsync(request: TokenUserLoginRequest, inDomain: String? = null): TokenUserLoginResponse = suspendCancellableCoroutine { cont ->
    this.loginTokenUser(request, object : Callback<TokenUserLoginResponse, APIError> {
        // Same contract as fetchAppAuthStartAsync: at most one callback per request, and any
        // result after the Job goes inactive is dropped.
        override fun onSuccess(result: TokenUserLoginResponse) {
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            if(!cont.context.isActive) {
                return
            }
            // A login failure reaches the caller as an APIError thrown from loginTokenUserAsync.
            cont.resumeWithException(t)
        }
    },
        inDomain
    )
}

/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver auth api
 * @param request token user log out request
 * @param inDomain domain to make call on
 */
suspend fun BFClientAuth.logOutTokenUserAsync(request: TokenUserLogOutRequest, inDomain: String? = null): TokenUserLogOutResponse = suspendCancellableCoroutine { cont ->
    this.logOutTokenUser(request, object : Callback<TokenUserLogOutResponse, APIError> {
        // The single-resume rule and the inactive-Job check work as in the other wrappers.
        override fun onSuccess(result: TokenUserLogOutResponse) {
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            if(!cont.context.isActive) {
                return
            }
            // A logout failure is thrown as APIError from logOutTokenUserAsync.
            cont.resumeWithException(t)
        }
    },
        inDomain
    )
}

/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver auth api
 * @param request auth0 broadcast auth request
 * @param inDomain domain to make call on
 */
suspend fun BFClientAuth.fetchAuth0BroadcastAuthAsync(request: Auth0BroadcastAuthRequest, inDomain: String? = null): Auth0BroadcastAuthResponse = suspendCancellableCoroutine { cont ->
    this.fetchAuth0BroadcastAuth(request, object: Callback<Auth0BroadcastAuthResponse, APIError> {
        // The single-resume rule and the inactive-Job check work as in the other wrappers.
        override fun onSuccess(result: Auth0BroadcastAuthResponse) {
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            if(!cont.context.isActive) {
                return
            }
            cont.resumeWithException(t)
        }
    },
        inDomain
    )
}

/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver auth api
 * @param request token user status request
 * @param inDomain domain to make call on
 */
suspend fun BFClientAuth.fetchTokenUserStatusAsync(request: TokenUserStatusRequest, inDomain: String? = null): TokenUserStatusResponse = suspendCancellableCoroutine { cont ->
    this.fetchTokenUserStatus(request, object : Callback<TokenUserStatusResponse, APIError> {
        // The single-resume rule and the inactive-Job check work as in the other wrappers. A
        // caller that polls status calls this once per check.
        override fun onSuccess(result: TokenUserStatusResponse) {
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            if(!cont.context.isActive) {
                return
            }
            cont.resumeWithException(t)
        }
    }
    ,
        inDomain
    )
}

/**
 * Kotlin Coroutine suspending funciton, will resume or throw a coroutine exception based on call result
 *
 * @receiver auth api
 * @param request token user code request
 * @param inDomain domain to make call on
 */
suspend fun BFClientAuth.fetchTokenUserCodeAsync(request: TokenUserCodeRequest, inDomain: String? = null): TokenUserCodeResponse = suspendCancellableCoroutine { cont ->
    this.fetchTokenUserCode(request, object : Callback<TokenUserCodeResponse, APIError> {
        // This is the replacement for fetchAppAuthStartAsync. It has the same rules: one callback
        // per request, and nothing is delivered after the Job goes inactive.
        override fun onSuccess(result: TokenUserCodeResponse) {
            if(!cont.context.isActive) {
                return
            }
            cont.resume(result)
        }
        override fun onFailure(t: APIError) {
            if(!cont.context.isActive) {
                return
            }
            // A failure is thrown as APIError from fetchTokenUserCodeAsync.
            cont.resumeWithException(t)
        }
    },
        inDomain
    )
}
