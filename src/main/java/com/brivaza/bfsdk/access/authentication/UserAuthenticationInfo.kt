package com.brivaza.bfsdk.access.authentication

/**
 * Token and its type used for authenticating a user to a broadcast.
 */
data class UserAuthenticationInfo(
    val token: String,
    val type: BroadcastAuthenticationType
)
