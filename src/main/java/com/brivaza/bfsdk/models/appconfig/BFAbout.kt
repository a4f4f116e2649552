package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer

/**
 * Decoding fails when title or description is absent, since neither has a default.
 */
@Serializable
class BFAbout (
    var contactUrl : String? = null,
    var contactPhone : String? = null,
    var contactEmail : String? = null,
    var copyright : String? = null,
    override val title: String,
    override val description: String,
) : BFSerializable, BFSetting {

    override fun toJsonString(): String {
        // The unchecked cast throws ClassCastException if the shared serializer is not a text
        // format.
        val format = BFSerializable.serializer as StringFormat
        return format.encodeToString(format.serializersModule.serializer<BFAbout>(), this)
    }
}
