/*
 * Holds one playlist record and encodes it to JSON through the shared format that BFSerializable
 * keeps.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFPlaylist(
    var title : String,
    var id : Long,
    @SerialName("section_id")
    var sectionId : Long,
    var description: String? = null) : BFSerializable {
    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up by type in that format's serializers module, and it writes
        // sectionId under the JSON key section_id.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFPlaylist>()), this)
    }
}
