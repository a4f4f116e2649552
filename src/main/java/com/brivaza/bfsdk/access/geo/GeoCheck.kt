/*
 * Serializable geo-block result: a Boolean flag plus an optional message.
 */
package com.brivaza.bfsdk.access.geo

import kotlinx.serialization.Serializable

@Serializable
data class GeoCheck(val isGeoBlocked: Boolean, val blockMessage: String?)
