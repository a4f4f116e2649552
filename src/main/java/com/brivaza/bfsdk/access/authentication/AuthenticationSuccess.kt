/*
 * Success results: authentication was not required, or it produced an Authentication.
 */
package com.brivaza.bfsdk.access.authentication

sealed class AuthenticationSuccess {
    object AuthenticationNotRequired: AuthenticationSuccess()

    data class Authenticated(val auth: Authentication): AuthenticationSuccess()
}
