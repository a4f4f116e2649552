/*
 * Lists the ways a geo-block check can fail as Throwable subtypes, so each can be thrown or passed
 * as an error. The singletons carry no data, while the data classes carry the broadcast, an
 * optional block message or a nested Error.
 */
package com.brivaza.bfsdk.access.geo

import com.brivaza.bfsdk.models.general.BroadcastInfo

sealed class GeoBlockCheckFailure(): Throwable() {
  object FailedToGetDomain: GeoBlockCheckFailure()
  object FailedToGetVMAP: GeoBlockCheckFailure()
  object NoVMapIP: GeoBlockCheckFailure()

  data class Error(val error: GeoBlockCheckFailure.Error?): GeoBlockCheckFailure()
  data class IsInGeoBlockedRegion(val forBroadcast: BroadcastInfo, val blockMessage: String): GeoBlockCheckFailure()
  data class UndeterminedLocation(val blockMessage: String?): GeoBlockCheckFailure()
  data class DeviceDoesNotHaveRequiredFeatures(val blockMessage: String?): GeoBlockCheckFailure()
  data class DeviceDoesNotHaveRequiredPermissions(val blockMessage: String?): GeoBlockCheckFailure()
}
