package com.brivaza.bfsdk.access.authentication

import com.brivaza.bfsdk.models.api.AppAuthLimits

/**
 * Interface for authenticating a user to a broadcast.
 */
interface IAuthentication {
    /**
     *Authentication limits on content that this user has access to.
     */
    var limits: AppAuthLimits?
    /**
     * Authenticates a user to a broadcast
     * @param user Token and token type of the user being authenticated.
     * @param deviceGuid Identifier of the device the user is on.
     */
    suspend fun authenticate(
        user: UserAuthenticationInfo,
        deviceGuid: String
    ): AuthenticationSuccess
}
