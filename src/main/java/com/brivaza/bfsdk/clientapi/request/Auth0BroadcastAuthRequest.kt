/*
 * Request body pairing a token with a broadcast ID. toJsonString encodes it through the shared
 * BFSerializable.serializer format, writing the ID under the key broadcast_id.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString

@Serializable
class Auth0BroadcastAuthRequest(
    val token: String,
    @SerialName("broadcast_id") val broadcastId: Long): BFSerializable {

    override fun toJsonString(): String {
        val format: StringFormat = BFSerializable.serializer
        return format.encodeToString(this)
    }
}
