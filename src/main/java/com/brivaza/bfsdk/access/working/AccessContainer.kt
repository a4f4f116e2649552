package com.brivaza.bfsdk.access.working

import com.brivaza.bfsdk.access.authentication.IAuthentication
import com.brivaza.bfsdk.access.concurrency.IConcurrencyCheck
import com.brivaza.bfsdk.access.geo.IGeoChecker

/**
 *  Contains all theused access checkers for providing access to content
 */
data class AccessContainer(
    val authenticator: IAuthentication,
    val geoChecker: IGeoChecker,
    val concurrencyCheck: IConcurrencyCheck
)
