/*
 * Holds a search setting with a title, a description and a flag stored under the JSON key
 * showSites, and encodes itself to JSON with the format held by BFSerializable.serializer.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFSearch (
    @SerialName("showSites")
    var shouldShowSites: Boolean = false,
    override val title: String,
    override val description: String
) : BFSerializable, BFSetting {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up by type through the format's serializers module, so any
        // contextual serializers registered there are used.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFSearch>()), this)
    }
}
