/*
 * Pairs a config URL with a configuration type as a value key; data-class equality and hashing
 * compare both fields.
 */
package com.brivaza.bfsdk.viewmodels.content

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class ContentViewModelKey(
    val appConfigUrl: String,
    val configurationType: ContentViewModelConfigureType,
) : BFSerializable {
    override fun toJsonString(): String {
        // Uses the serializer shared through BFSerializable, so output format follows that
        // instance's settings.
        return BFSerializable.serializer.encodeToString(this)
    }
}
