/*
 * Maps broadcast status strings to Status values and back for kotlinx.serialization, carrying each
 * status as a plain string.
 */
package com.brivaza.bfsdk.models.serializers

import com.brivaza.bfsdk.models.general.BFBroadcastEnums.Status
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object BroadcastStatusSerializer : KSerializer<Status> {
    override val descriptor : SerialDescriptor =
        PrimitiveSerialDescriptor("BroadcastStatusSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder : Decoder) : Status {
        // Only the all-lowercase and the capitalized spelling of each name are matched, so "ADHOC"
        // or any unlisted text decodes to Status.Unknown rather than failing.
        return when (decoder.decodeString()) {
            "adhoc", "Adhoc" -> Status.Adhoc
            "archived", "Archived" -> Status.Archived
            "archiving", "Archiving" -> Status.Archiving
            "deleted", "Deleted" -> Status.Deleted
            "stopped", "Stopped" -> Status.Stopped
            "streaming", "Streaming" -> Status.Streaming
            "test", "Test" -> Status.Test
            "testing", "Testing" -> Status.Testing
            "unset", "Unset" -> Status.Unset
            "upcoming", "Upcoming" -> Status.Upcoming

            else -> Status.Unknown
        }
    }

    override fun serialize(encoder : Encoder, value : Status) {
        // Writes the capitalized spelling, which deserialize accepts, so these values survive a
        // round trip; any other value, such as Unknown, is written as "unknown", which decodes
        // back to Unknown.
        encoder.encodeString(
            when (value) {
                Status.Adhoc -> "Adhoc"
                Status.Archived -> "Archived"
                Status.Archiving -> "Archiving"
                Status.Deleted -> "Deleted"
                Status.Stopped -> "Stopped"
                Status.Streaming -> "Streaming"
                Status.Test -> "Test"
                Status.Testing -> "Testing"
                Status.Unset -> "Unset"
                Status.Upcoming -> "Upcoming"

                else -> "unknown"
            }
        )
    }
}
