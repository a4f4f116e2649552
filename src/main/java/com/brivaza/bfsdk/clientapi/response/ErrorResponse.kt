/*
 * Serializable error body pairing an APIError with a success flag that defaults to false.
 */
package com.brivaza.bfsdk.clientapi.response

import kotlinx.serialization.Serializable

@Serializable
class ErrorResponse(
    val success: Boolean = false,
    val error: APIError,
)
