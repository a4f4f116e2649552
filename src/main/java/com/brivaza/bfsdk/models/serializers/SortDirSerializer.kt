/*
 * Converts the sort direction SortDir to and from a string for kotlinx.serialization.
 */
package com.brivaza.bfsdk.models.serializers

import com.brivaza.bfsdk.models.general.BFSortableEnums.SortDir
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object SortDirSerializer : KSerializer<SortDir> {
    override val descriptor : SerialDescriptor = PrimitiveSerialDescriptor("SortDir", PrimitiveKind.STRING)

    override fun deserialize(decoder : Decoder) : SortDir {
        // Accepts only all-uppercase or all-lowercase spellings, so "Asc" decodes to Unknown.
        return when (decoder.decodeString()) {
            "ASC", "asc" -> SortDir.Asc
            "DESC", "desc" -> SortDir.Desc
            else -> SortDir.Unknown
        }
    }

    override fun serialize(encoder : Encoder, value : SortDir) {
        // Always writes lowercase; Unknown and any other value become "unknown", which decodes
        // back to Unknown.
        encoder.encodeString(
            when (value) {
                SortDir.Asc -> "asc"
                SortDir.Desc -> "desc"

                else -> "unknown"
            }
        )
    }
}
