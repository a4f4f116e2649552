/*
 * Names two token kinds: a user token and an Auth0 access token.
 */
package com.brivaza.bfsdk.access.authentication

enum class BroadcastAuthenticationType { UserToken, Auth0AccessToken }
