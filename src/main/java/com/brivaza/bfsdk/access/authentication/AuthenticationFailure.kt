/*
 * Throwable sealed authentication failures; four are singleton objects, and only the no-access
 * case carries data, an optional code.
 */
package com.brivaza.bfsdk.access.authentication

sealed class AuthenticationFailure: Throwable() {
    object NotLoggedIn: AuthenticationFailure()

    object LoginExpired: AuthenticationFailure()

    object FailToLoadResponse: AuthenticationFailure()

    object FailToGetDeviceGuid: AuthenticationFailure()

    data class UserDoesNotHaveAccessToContent(val code: String?): AuthenticationFailure()
}
