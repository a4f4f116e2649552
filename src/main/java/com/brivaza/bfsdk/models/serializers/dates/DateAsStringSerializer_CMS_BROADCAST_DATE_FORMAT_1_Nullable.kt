/*
 * Handles a possibly null java.util.Date as a kotlinx.serialization string of year-month-day, a
 * literal T, then hours:minutes:seconds, in Locale.US and the JVM default time zone. Null passes
 * through as the format's own null marker in both directions. Any other value goes through a
 * freshly built SimpleDateFormat.
 */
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

object DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable : KSerializer<Date?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable", PrimitiveKind.STRING)
    /**
     * A new formatter on each use, since SimpleDateFormat is not thread-safe.
     */
    val formatter: SimpleDateFormat get() = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss", Locale.US)

    override fun serialize(encoder: Encoder, value: Date?) {
        // A null value is written as null.
        if (value != null) {
             val string = formatter.format(value)
             encoder.encodeString(string)
        } else encoder.encodeNull()
    }

    override fun deserialize(decoder: Decoder): Date? {
        // The not-null mark must be checked before decodeString, which could not read a null
        // token; decodeNull consumes that token.
        if (!decoder.decodeNotNullMark()) return decoder.decodeNull()
        val string = decoder.decodeString()
        return formatter.parse(string)

    }

}
