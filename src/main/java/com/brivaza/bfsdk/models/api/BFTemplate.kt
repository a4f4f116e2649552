/*
 * Holds a template id and optional string payload, and encodes itself to JSON through the shared
 * BFSerializable format.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFTemplate(
        var id: Long,
        var data: String? = null
) : BFSerializable
{
    override fun toJsonString(): String {
        // The type's serializer is resolved through the shared format's module.
        val format = BFSerializable.serializer
        // Encoding uses the shared format instance, so its settings decide naming and whether a
        // null data field appears.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFTemplate>()), this)
    }
}
