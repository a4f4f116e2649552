/*
 * Carries optional contact details, each null until set, and renders them as JSON text.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFContact : BFSerializable {
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var sms: String? = null

    /**
     * Uses the serializer shared on BFSerializable, whose settings shape the JSON.
     */
    override fun toJsonString() = BFSerializable.serializer.encodeToString(this)
}
