package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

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
        val format = BFSerializable.serializer
        // The serializer is taken from the shared format's module, so encoding follows that
        // format's configuration.
        return format.encodeToString(format.serializersModule.serializer<BFAbout>(), this)
    }
}
