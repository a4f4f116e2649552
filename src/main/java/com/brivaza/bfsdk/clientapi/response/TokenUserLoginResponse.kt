/*
 * Holds a token-user login result, a success flag and optional user, and encodes itself to JSON
 * with the shared BFSerializable format.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class TokenUserLoginResponse(
    var success: Boolean,
    var user: AppAuthTokenUser? = null
): BFSerializable {
    override fun toJsonString(): String {
        val serializer = BFSerializable.serializer
        // A null user is left out of the JSON unless the shared format encodes default values.
        return serializer.encodeToString(serializer.serializersModule.serializer(typeOf<TokenUserLoginResponse>()), this)
    }
}
