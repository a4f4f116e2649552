package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class TokenUserLogOutResponse(var success: Boolean): BFSerializable {
    override fun toJsonString(): String {
        // Throws ClassCastException unless the shared format is a StringFormat; the lookup uses
        // its module, so registered serializers apply.
        val serializer = BFSerializable.serializer as StringFormat
        return serializer.encodeToString(serializer.serializersModule.serializer(typeOf<TokenUserLogOutResponse>()), this)
    }
}
