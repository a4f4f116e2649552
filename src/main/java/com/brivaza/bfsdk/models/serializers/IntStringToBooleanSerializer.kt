/*
 * Carries a Boolean as the string "1" or "0".
 */
package com.brivaza.bfsdk.models.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object IntStringToBooleanSerializer : KSerializer<Boolean> {
    override val descriptor : SerialDescriptor =
        PrimitiveSerialDescriptor("Bool", PrimitiveKind.STRING)

    override fun deserialize(decoder : Decoder) : Boolean {
        // Only the exact string "1" is true; "0", "true", "01" or any other text decodes to false
        // rather than failing.
        return decoder.decodeString() == "1"
    }

    override fun serialize(encoder : Encoder, value : Boolean) {
        encoder.encodeString(if (value) "1" else "0")
    }
}
