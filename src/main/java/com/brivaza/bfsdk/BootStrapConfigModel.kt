/*
 * Holds the three config URLs decoded from bootstrapConfig.json.
 */
package com.brivaza.bfsdk

import kotlinx.serialization.Serializable

@Serializable
data class BootStrapConfigModel(
    val releaseAppConfigUrl: String,
    val debugAppConfigUrl: String,
    val redirectAppConfigUrl: String,
)
