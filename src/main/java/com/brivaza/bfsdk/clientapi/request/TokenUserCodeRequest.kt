/*
 * Request body with a device identifier and an optional broadcast id, encoded to JSON by the
 * shared BFSerializable serializer.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class TokenUserCodeRequest (
    @SerialName(value = "device_guid") val deviceGuid : String,
    @SerialName(value = "broadcast_id") val broadcastId : Long? = null
) : BFSerializable {
    override fun toJsonString(): String {
        // Whether a null broadcast_id is written out depends on that serializer's settings.
        return BFSerializable.serializer.encodeToString(this)
    }
}
