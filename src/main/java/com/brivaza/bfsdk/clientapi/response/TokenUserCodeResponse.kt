package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer

@Serializable
class TokenUserCodeResponse(
    var success: Boolean,
    var code: String
) : BFSerializable {

    override fun toJsonString(): String {
        // Throws ClassCastException unless the shared serializer is a StringFormat; encoding then
        // uses that format's module.
        val format = BFSerializable.serializer as StringFormat
        return format.encodeToString(format.serializersModule.serializer(typeOf<TokenUserCodeResponse>()), this)
    }
}
