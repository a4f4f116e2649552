/*
 * Reply to a broadcast authorization: success and authorized flags plus optional limits defaulting
 * to null.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class Auth0BroadcastAuthResponse(

        var success: Boolean,
        var authorized: Boolean,
        var limit: AppAuthLimits?=null,

        )
    : BFSerializable {

    /**
     * Encodes with the shared BFSerializable serializer, like AppAuthStartResponse.
     */
    override fun toJsonString(): String { return BFSerializable.serializer.encodeToString(this) }

    companion object {
    }

}
