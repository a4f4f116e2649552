/*
 * Reads and writes an optional java.util.Date as a kotlinx.serialization primitive string in the
 * JVM default time zone. Writing checks for null first and returns right after encodeNull. Reading
 * checks the not-null mark first, then parses through the getter's fresh SimpleDateFormat.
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

/**
 * Uses the same space-separated form as the token-user serializer, with its own formatter
 * instance, and a null value is written as null.
 */
object DateAsStringSerializer_CMS_TOKEN_USER_DATE_FORMAT_1_Nullable :
    KSerializer<Date?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "DateAsStringSerializer_CMS_TOKEN_USER_DATE_FORMAT_1_Nullable",
            PrimitiveKind.STRING
        )
    val formatter: SimpleDateFormat get() = SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US)

    override fun serialize(encoder: Encoder, value: Date?) {
        if (value == null) { encoder.encodeNull(); return }
        val string = formatter.format(value)
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): Date? {
        // decodeNull consumes the null token; without this check that token would reach
        // decodeString.
        if (!decoder.decodeNotNullMark()) return decoder.decodeNull()
        val string = decoder.decodeString()
        // Unmatched text throws ParseException here, and text after the seconds is ignored.
        return formatter.parse(string)

    }

}
