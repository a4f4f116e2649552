/*
 * Models a passing geo-block check: either no block applies at all, or the located device lies
 * outside the broadcast's blocked region.
 */
package com.brivaza.bfsdk.access.geo

import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.general.BroadcastInfo

sealed class GeoBlockCheckSuccess {
  object IsNotGeoBlocked: GeoBlockCheckSuccess()
  data class IsNotInGeoBlockedRegion(val forBroadcast: BroadcastInfo, val location: Locator.Info): GeoBlockCheckSuccess()
}
