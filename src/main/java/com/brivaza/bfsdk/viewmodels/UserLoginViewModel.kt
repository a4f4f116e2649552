/*
 * Logs a token user in and out for one domain, and keeps the signed-in user in BFCache between
 * calls. loginTokenUser returns a user already cached for the domain unless checkForLocalUser is
 * false. Otherwise it asks the BFClientAuth service, sending the device GUID, and caches any user
 * the response carries. logoutTokenUser needs a cached user so it can send that user's token, and
 * it clears the cache entry. Results reach the caller only through the Callback, with server
 * errors mapped to UserLoginError values.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context

import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientAuth
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLoginRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLoginResponse
import com.brivaza.bfsdk.models.api.AppAuthTokenUser

class UserLoginViewModel
{
    fun getLoggedInUser(context:Context, domain:String):AppAuthTokenUser? = BFCache.fetchLoggedInAppAuthTokenUser(context, domain)

    fun loginTokenUser(client:BFClientAuth, context:Context, domain: String, callback: Callback<AppAuthTokenUser, UserLoginError>, checkForLocalUser:Boolean = true)
    {
        // Passing false skips the cache and always goes to the server.
        if( checkForLocalUser ) // Optional //
        {
            val localUser = getLoggedInUser(context, domain)
            if( localUser != null )
            {
                // A cached user stands in for the network call, and the return keeps the callback
                // from firing twice.
                callback.onSuccess(localUser)

                return
            }
        }

        BFLog.debug("UserLoginViewModel", "Fetching login from CMS")

        // Fetch the user account //
        client.loginTokenUser(TokenUserLoginRequest(BFCache.getGUID(context)), object: Callback<TokenUserLoginResponse, APIError>
        {
            override fun onFailure(t: APIError)
            {
                // The APIError detail is dropped, so callers see only LoginResponseFail.
                callback.onFailure(UserLoginError.LoginResponseFail)
            }
            override fun onSuccess(result: TokenUserLoginResponse)
            {
                val user = result.user
                if( user != null )
                {
                    // The user is saved before the callback, so code that reacts to success
                    // already finds it in the cache.
                    BFCache.saveLoggedInAppAuthTokenUser(context = context, user = user, domain = domain)

                    callback.onSuccess(user)
                }
                else
                {
                    // A response that succeeds but carries no user still counts as a failed login.
                    callback.onFailure(UserLoginError.FailedToLogin)
                }
            }
        }, domain)
    }

    fun logoutTokenUser(client:BFClientAuth, context: Context, domain: String, callback: Callback<Boolean, UserLoginError>)
    {
        val user = BFCache.fetchLoggedInAppAuthTokenUser(context, domain)

        if( user != null )
        {
            // The server needs the stored token, so logout cannot go ahead without a cached user.
            client.logOutTokenUser(TokenUserLogOutRequest(token = user.token), object: Callback<TokenUserLogOutResponse, APIError>
            {
                override fun onFailure(t: APIError)
                {
                    callback.onFailure(UserLoginError.FailedToLogOut)
                }
                override fun onSuccess(result: TokenUserLogOutResponse)
                {
                    // Reports the server's success flag, which can be false even though the call
                    // itself did not fail.
                    callback.onSuccess(result.success)
                }
            }, domain)

            // This runs outside both callbacks, so the cache entry is removed whatever the server
            // answers.
            BFCache.removeLoggedInAppAuthTokenUser(context, domain)
        }
        else
        {
            callback.onFailure(UserLoginError.NoUserAvailableToLogout)
        }
    }
}
