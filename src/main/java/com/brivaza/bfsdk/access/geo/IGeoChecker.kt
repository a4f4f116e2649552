/*
 * Contract pairing a settable location with a suspending geo-block status check for a VMAP
 * broadcast.
 */
package com.brivaza.bfsdk.access.geo

import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.vmap.VMAP

interface IGeoChecker {
    var location: Locator.Info?

    suspend fun getBroadcastGeoBlockedStatus(vmap: VMAP): GeoBlockCheckSuccess
}
