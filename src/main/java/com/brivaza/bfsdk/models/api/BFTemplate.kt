package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFTemplate(
        var id: Long,
        var data: String? = null
) : BFSerializable
{
    override fun toJsonString(): String {
        // Throws ClassCastException when the shared serializer is not a string-based format; the
        // type's serializer is then resolved through its module.
        val format = BFSerializable.serializer as StringFormat
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFTemplate>()), this)
    }
}
