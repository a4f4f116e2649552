package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
data class CurrentVideoSourceScheduleRequest(var id: Long)
    : BFSerializable {

    @OptIn(ExperimentalStdlibApi::class)
    override fun toJsonString(): String {
        // The cast throws ClassCastException if the shared serializer is not a StringFormat.
        val serializer = BFSerializable.serializer as StringFormat
        // Looked up through the format's module, so its registered serializers apply.
        return serializer.encodeToString(
            serializer.serializersModule.serializer(typeOf<CurrentVideoSourceScheduleRequest>()),
            this
        )
    }
}
