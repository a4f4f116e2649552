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
 * A nullable Date serializer for the space-separated "yyyy-MM-dd HH:mm:ss" app-auth-user form.
 */
object DateAsStringSerializer_CMS_APP_AUTH_USER_Nullable : KSerializer<Date?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DateAsStringSerializer_CMS_APP_AUTH_USER_Nullable", PrimitiveKind.STRING)
    val formatter: SimpleDateFormat get() = SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US)

    override fun serialize(encoder: Encoder, value: Date?) {
        // A null value is written as null.
        if (value == null) { encoder.encodeNull(); return }

        val string = formatter.format(value)
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): Date? {
        if (!decoder.decodeNotNullMark()) return decoder.decodeNull()
        val string = decoder.decodeString()

        // Input must be in the space form, or it throws ParseException.
        return formatter.parse(string)
    }

}
