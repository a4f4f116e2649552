/*
 * Reply to starting app authorization: success and authorized flags, with optional limits and code
 * defaulting to null.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class AppAuthStartResponse(
    var success: Boolean,
    var authorized: Boolean,
    var limit: AppAuthLimits? = null,
    var code: String? = null,
) : BFSerializable {
    override fun toJsonString(): String {
        // Uses the shared BFSerializable serializer and its configuration.
        return BFSerializable.serializer.encodeToString(this)
    }

    companion object {
    }

}
