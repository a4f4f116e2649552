/*
 * Carries a success flag and a code string from a token user-code reply, and encodes itself to
 * JSON through the shared serializer, looked up by its type.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
class TokenUserCodeResponse(
    var success: Boolean,
    var code: String
) : BFSerializable {

    override fun toJsonString(): String {
        // Encoding uses the shared format's module.
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<TokenUserCodeResponse>()), this)
    }
}
