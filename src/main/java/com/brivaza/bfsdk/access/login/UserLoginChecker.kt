package com.brivaza.bfsdk.access.login

import android.content.Context

import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.access.authentication.BroadcastAuthenticationType
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.general.BroadcastInfo

/**
 * A null user means no one is authenticated, so any broadcast that requires login will ask for it.
 */
class UserLoginChecker(val user: UserAuthenticationInfo?): ILoginCheck {

    private var cachedUser: AppAuthTokenUser? = null

    override fun userRequiresLogin(broadcast: BroadcastInfo, context: Context): Boolean {
        // Checked before the user, so broadcasts not requiring login stay viewable with no user at
        // all.
        if (broadcast.requireLogin == BFBroadcast.BFRequireLogin.No) return false

        if (this.user == null) return true

        return when (this.user.type) {
            BroadcastAuthenticationType.Auth0AccessToken -> {
                /**
                 * The user is already fully logged in so allow broadcast viewing
                 */
                false
            }
            BroadcastAuthenticationType.UserToken -> {
                /**
                 * Check if the current user auth token info is saved in Cache - if so, then continue to check if
                 * the local info has expired, if yes, then the user must be logged in.
                 */
                cachedUser = BFCache.fetchLoggedInAppAuthTokenUser(context, broadcast.domain)
                // A missing cache entry counts as expired and forces login; the fetched user is
                // kept for isAppReviewer.
                return cachedUser?.isExpired() ?: true
            }
        }
    }

    /**
     * Reads the user kept by the last UserToken check, so this is false until such a check has
     * run.
     */
    override val isAppReviewer: Boolean
        get() {
            /**
             * At this time only a AppAuthTokenUser will report if they are an app reviewer or not.
             */
            return when (cachedUser){
                null -> false
                else -> {
                    // A user type of 1 marks an app reviewer
                    return when (cachedUser?.type){
                        1L -> true
                        else -> false
                    }
                }
            }
        }
}
