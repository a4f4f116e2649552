/*
 * Carries a list of Longs as one comma-separated string, for example [1, 2, 3] as "1,2,3".
 */
package com.brivaza.bfsdk.models.serializers

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object CMS_LongArray : KSerializer<ArrayList<Long?>> {

    override val descriptor : SerialDescriptor =
        PrimitiveSerialDescriptor("CMS_LongArray", PrimitiveKind.STRING)

    val formatter = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss", Locale.US)

    override fun serialize(encoder : Encoder, value : ArrayList<Long?>) {
        encoder.encodeString(value.joinToString(","))
    }

    override fun deserialize(decoder : Decoder) : ArrayList<Long?> {
        // Pieces that do not parse as a Long are dropped, so "1,x,3" gives [1, 3], a null entry
        // written out as "null" is lost, and an empty string gives an empty list.
        return ArrayList(decoder.decodeString().split(",").mapNotNull { it.toLongOrNull() })
    }
}
