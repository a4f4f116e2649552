/*
 * Ties a section, by its id, to an optional icon URL and encodes that pair to JSON with the format
 * held by BFSerializable.serializer.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import java.net.URL
import kotlin.reflect.typeOf

@Serializable
class BFSectionExtension(
    var sectionId: Long,
    @Serializable(with= URLSerializer::class)
    var iconUrl: URL? = null
) : BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFSectionExtension>()), this)
    }
}
