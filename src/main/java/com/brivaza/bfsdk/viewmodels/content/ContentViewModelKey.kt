package com.brivaza.bfsdk.viewmodels.content

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString

@Serializable
data class ContentViewModelKey(
    val appConfigUrl: String,
    val configurationType: ContentViewModelConfigureType,
) : BFSerializable {
    override fun toJsonString(): String {
        // The shared serializer must be a StringFormat, or this cast throws ClassCastException.
        val format = BFSerializable.serializer as StringFormat
        return format.encodeToString(this)
    }
}
