/*
 * Request body holding one mutable id, turned into JSON through the shared BFSerializable
 * serializer configuration.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
data class CurrentVideoSourceScheduleRequest(var id: Long)
    : BFSerializable {

    @OptIn(ExperimentalStdlibApi::class)
    override fun toJsonString(): String {
        val serializer = BFSerializable.serializer
        // The serializer is resolved by full type from the shared module, so serializers
        // registered in that module apply.
        return serializer.encodeToString(
            serializer.serializersModule.serializer(typeOf<CurrentVideoSourceScheduleRequest>()),
            this
        )
    }
}
