package com.brivaza.bfsdk.models.serializers.dates

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A nullable Date serializer whose text form comes from the broadcast serializer's formatter.
 */
object DateAsStringSerializer_CMS_APP_AUTH_USER_Nullable : KSerializer<Date?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DateAsStringSerializer_CMS_APP_AUTH_USER_Nullable", PrimitiveKind.STRING)
    val formatter: SimpleDateFormat = SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US)

    // Formats and parses with the broadcast serializer's formatter, not this object's own.
    override fun serialize(encoder: Encoder, value: Date?) {
        // A null value returns without encoding anything.
        if (value == null) { return }

        // That formatter puts a 'T' between date and time, so output is "yyyy-MM-ddTHH:mm:ss", not
        // the space form declared above.
        val string = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable.formatter.format(value)
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): Date? {
        val string = decoder.decodeString()

        // Input must be in the 'T' form, or it throws ParseException.
        return DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable.formatter.parse(string)
    }

}
