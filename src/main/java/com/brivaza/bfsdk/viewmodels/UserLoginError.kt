package com.brivaza.bfsdk.viewmodels

/**
 * Failures reported by UserLoginViewModel.
 */
sealed class UserLoginError : Throwable() {
    object LoginResponseFail : UserLoginError()

    object FailedToLogin : UserLoginError()

    object FailedToLogOut : UserLoginError()

    object NoUserAvailableToLogout : UserLoginError()
}
