/*
 * Converts a non-null java.util.Date to and from a primitive string for kotlinx.serialization, in
 * Locale.US. The string holds year-month-day, one space, then 24-hour hours:minutes:seconds.
 * Sub-second parts are not written, so a value serialized and read back loses its milliseconds.
 * Both directions use the JVM default time zone.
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

object DateAsStringSerializer_CMS_TOKEN_USER_DATE_FORMAT_1 : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DateAsStringSerializer_CMS_TOKEN_USER_DATE_FORMAT_1", PrimitiveKind.STRING)
    val formatter: SimpleDateFormat get() = SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US)

    override fun serialize(encoder: Encoder, value: Date) {
        val string = formatter.format(value)
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): Date {
        val string = decoder.decodeString()
        // Text whose start doesn't match the pattern makes parse itself throw ParseException.
        val ret = formatter.parse(string)
        if (ret != null) {
            return ret
        }else {
            throw Exception("Could not parse Date: $string using format yyyy'-'MM'-'dd'T'HH':'mm':'ss")
        }

    }

}
