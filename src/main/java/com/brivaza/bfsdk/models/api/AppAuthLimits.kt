/*
 * Carries the limits from the app auth response as a serializable class whose snake_case JSON keys
 * map to camelCase properties. Encodes itself to JSON through the shared BFSerializable
 * serializer.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * The container of limitations set by app auth endpoint
 */
@Serializable
class AppAuthLimits(
    @SerialName("order_number")
    var orderNumber: String,

    @SerialName("service_url")
    var serviceUrl: String,

    var signature: String,

    @SerialName("concurrent_viewers")
    var concurrentViewers: Long,

    var timeout: Long,

    @SerialName("heartbeat_interval")
    var heartbeatInterval: Long
) : BFSerializable {
    /**
     * No constructor property has a default, so decoding fails unless every key is present.
     */
    override fun toJsonString():String {
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<AppAuthLimits>()), this)
    }
}
