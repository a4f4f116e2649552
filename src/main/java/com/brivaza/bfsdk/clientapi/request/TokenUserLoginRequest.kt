/*
 * Request body holding only a device identifier, written under the JSON key device_guid.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class TokenUserLoginRequest (
    @SerialName(value = "device_guid") val deviceGuid : String
) : BFSerializable {
    /**
     * This is the same encoding path as the code request, minus the broadcast id.
     */
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
