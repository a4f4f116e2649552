/*
 * Serializable error with a numeric code and message, throwable as an exception.
 */
package com.brivaza.bfsdk.clientapi.response

import kotlinx.serialization.Serializable

@Serializable
class APIError(
    var code: Int,
    override var message: String
) : Throwable() {

}
