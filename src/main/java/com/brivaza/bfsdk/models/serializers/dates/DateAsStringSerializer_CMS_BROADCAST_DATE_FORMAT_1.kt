/*
 * Converts a non-null java.util.Date to and from a primitive string for kotlinx.serialization. The
 * string holds year-month-day, a literal T, then 24-hour hours:minutes:seconds. No zone or
 * fraction is written, so both directions use the JVM default time zone and milliseconds are
 * dropped on the way out.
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

object DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1 : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1", PrimitiveKind.STRING)
    val formatter: SimpleDateFormat get() = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss", Locale.US)

    override fun serialize(encoder: Encoder, value: Date) {
        val string = formatter.format(value)
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): Date {
        val string = decoder.decodeString()
        // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls
        // forward into the next year instead of failing.
        val ret = formatter.parse(string)
        if (ret != null) {
            return ret
        }else {
            throw Exception("Could not parse Date: $string using format yyyy'-'MM'-'dd'T'HH':'mm':'ss")
        }

    }

}
