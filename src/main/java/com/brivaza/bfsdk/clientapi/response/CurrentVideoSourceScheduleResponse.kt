/*
 * Serializable response carrying a required Long schedule value plus optional broadcast, message
 * and domain, which default to null when absent. It renders itself to JSON through the shared
 * BFSerializable string format.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class CurrentVideoSourceScheduleResponse(
    @SerialName("video_source_schedule")
    var videoSourceSchedule: Long,
    var broadcast: BFBroadcast? = null,
    var message: String? = null,
    var domain: String? = null,
): BFSerializable {
    override fun toJsonString(): String {
        val serializer: StringFormat = BFSerializable.serializer
        // The serializer is resolved from the shared format's serializers module, so any
        // contextual serializers registered there, for example for BFBroadcast, are used.
        return serializer.encodeToString(
            serializer.serializersModule.serializer(typeOf<CurrentVideoSourceScheduleResponse>()),
            this
        )
    }
}
