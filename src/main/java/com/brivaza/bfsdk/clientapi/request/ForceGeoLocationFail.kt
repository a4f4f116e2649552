/*
 * Serializable payload with a single forceFail string, not implementing BFSerializable.
 */
package com.brivaza.bfsdk.clientapi.request

import kotlinx.serialization.Serializable

@Serializable
data class ForceGeoLocationFail(val forceFail: String)
