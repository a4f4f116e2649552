/*
 * Holds one section record and encodes it to JSON through the shared format that BFSerializable
 * keeps; iconUrl is written through URLSerializer.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import java.net.URL
import kotlin.reflect.typeOf

@Serializable
class BFSection(
    var id : Long,
    var title : String,
    var slug: String? = null,
    var description: String? = null,
    @Serializable(with = URLSerializer::class)
    var iconUrl : URL? = null) : BFSerializable {
    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // When slug, description or iconUrl still hold their null defaults, they appear in the
        // output only if the shared format is set to encode default values.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFSection>()), this)
    }
}
