/*
 * Serializable holder for a single required Boolean named kick.
 */
package com.brivaza.bfsdk.clientapi.response

import kotlinx.serialization.Serializable

@Serializable
data class ConcurrencyResponse(
    val kick: Boolean,
)
