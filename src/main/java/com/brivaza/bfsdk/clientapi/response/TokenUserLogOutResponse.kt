package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class TokenUserLogOutResponse(var success: Boolean): BFSerializable {
    override fun toJsonString(): String {
        // The lookup uses the shared format's module, so registered serializers apply.
        val serializer = BFSerializable.serializer
        return serializer.encodeToString(serializer.serializersModule.serializer(typeOf<TokenUserLogOutResponse>()), this)
    }
}
