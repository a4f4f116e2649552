/*
 * Request body holding a device GUID and a broadcast ID. When encoded, these go under the JSON
 * keys device_guid and broadcast_id.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString

@Serializable
class AppAuthStartRequest(@SerialName("device_guid") val deviceGuid: String,
                          @SerialName("broadcast_id") val broadcastId: Long): BFSerializable {

    /**
     * Encodes with the shared BFSerializable.serializer, so the output follows that format's
     * settings.
     */
    override fun toJsonString(): String {
        val format: StringFormat = BFSerializable.serializer
        return format.encodeToString(this)
    }
}
