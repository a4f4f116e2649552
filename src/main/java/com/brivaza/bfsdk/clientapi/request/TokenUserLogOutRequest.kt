/*
 * Request body carrying a single token, encoded to JSON under the key token.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class TokenUserLogOutRequest (@SerialName(value = "token") val token : String) : BFSerializable {
    /**
     * Encoding uses the same serializer instance as the other request classes here.
     */
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
