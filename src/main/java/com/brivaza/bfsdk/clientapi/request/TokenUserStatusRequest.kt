/*
 * Carries a token and broadcast id, serialized to JSON as token and broadcast_id.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class TokenUserStatusRequest(
    @SerialName("token") val token: String,
    @SerialName("broadcast_id") val broadcastId: Long
) : BFSerializable {

    /**
     * Encodes through the shared serializer on BFSerializable, whose settings shape the output.
     */
    override fun toJsonString(): String = BFSerializable.serializer.encodeToString(this)

}
