/*
 * Names four kinds of access check: login, geo, concurrency and authentication.
 */
package com.brivaza.bfsdk.access

enum class AccessChecks { Login, Geo, Concurrency, Authentication }
