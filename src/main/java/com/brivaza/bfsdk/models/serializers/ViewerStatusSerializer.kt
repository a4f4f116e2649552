/*
 * Carries a ViewerStatus as its raw Long bit mask rather than as a list of options, for example
 * Upcoming plus Archived as 5.
 */
package com.brivaza.bfsdk.models.serializers

import com.brivaza.bfsdk.models.general.ViewerStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ViewerStatusSerializer : KSerializer<ViewerStatus> {
    override val descriptor : SerialDescriptor =
        PrimitiveSerialDescriptor("ViewerStatusSerializer", PrimitiveKind.LONG)

    override fun deserialize(decoder : Decoder) : ViewerStatus {
        // Any Long is accepted, including bits that match no Option; those bits are kept in
        // rawValue and written back unchanged.
        return ViewerStatus(decoder.decodeLong())
    }

    override fun serialize(encoder : Encoder, value : ViewerStatus) {
        encoder.encodeLong(value.rawValue)
    }
}
