/*
 * Converts SortBy values to and from their lowercase names as strings for kotlinx.serialization.
 */
package com.brivaza.bfsdk.models.serializers

import com.brivaza.bfsdk.models.general.BFSortableEnums.SortBy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object SortBySerializer : KSerializer<SortBy> {
    override val descriptor : SerialDescriptor = PrimitiveSerialDescriptor("SortDir", PrimitiveKind.STRING)

    override fun deserialize(decoder : Decoder) : SortBy {
        // Matching is case-sensitive, so "Date" or any unlisted text decodes to SortBy.unkown
        // instead of throwing.
        return when (decoder.decodeString()) {
            "date" -> SortBy.date
            "status" -> SortBy.status
            "title" -> SortBy.title
            "description" -> SortBy.description
            "id" -> SortBy.id
            "playlist" -> SortBy.playlist
            else -> SortBy.unkown
        }
    }

    override fun serialize(encoder : Encoder, value : SortBy) {
        // Writes the same lowercase names that deserialize matches; any other value, including
        // unkown, is written as "unknown", which is not matched and so decodes back to unkown.
        encoder.encodeString(
            when (value) {
                SortBy.date -> "date"
                SortBy.status -> "status"
                SortBy.title -> "title"
                SortBy.description -> "description"
                SortBy.id -> "id"
                SortBy.playlist -> "playlist"

                else -> "unknown"
            }
        )
    }
}
