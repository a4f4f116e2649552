/*
 * Serializable geo-check reply: an Int block status, content URL and optional message.
 */
package com.brivaza.bfsdk.access.geo

import kotlinx.serialization.Serializable

@Serializable
data class GeoCheckResponse(val geoBlocked: Int, val contentUrl: String, val blockMessage: String?)
