/*
 * Carries a java.net.URL as its string form.
 */
package com.brivaza.bfsdk.models.serializers

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object URLSerializer : KSerializer<URL> {
    override val descriptor : SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun deserialize(decoder : Decoder) : URL {
        // The URL constructor throws MalformedURLException when the text has no known protocol,
        // such as a bare host name, so a bad value makes decoding fail instead of yielding a
        // default.
        return URL(decoder.decodeString())
    }

    override fun serialize(encoder : Encoder, value : URL) {
        encoder.encodeString(value.toString())
    }
}
