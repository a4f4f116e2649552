/*
 * Holds a token-user status result, success and authorized flags plus optional limits, and encodes
 * itself to JSON with the shared BFSerializable format.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class TokenUserStatusResponse(
    var success: Boolean,
    var authorized: Boolean,
    var limit: AppAuthLimits? = null
): BFSerializable {
    override fun toJsonString(): String {
        val serializer = BFSerializable.serializer
        // A null limit is left out of the JSON unless the shared format encodes default values.
        return serializer.encodeToString(serializer.serializersModule.serializer(typeOf<TokenUserStatusResponse>()), this)
    }
}
