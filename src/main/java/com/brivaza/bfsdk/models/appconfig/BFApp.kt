/*
 * Holds an app entry (source, title, optional description, window and active flags, optional
 * thumbnail and web URLs) and encodes it with the shared format in BFSerializable.serializer,
 * looking up BFApp's serializer in that format's module.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import kotlin.reflect.typeOf
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * Only srcUrl and title are required; the other fields default to null or false.
 */
@Serializable
class BFApp (
    var srcUrl: String,
    var title: String,
    var description: String? = null,
    var isNewWindow: Boolean = false,
    var isActive: Boolean = false,

    @Serializable(with = URLSerializer::class) var thumbnailSmallUrl: URL? = null,
    @Serializable(with = URLSerializer::class) var thumbnailMediumUrl: URL? = null,
    @Serializable(with = URLSerializer::class) var thumbnailLargeUrl: URL? = null,
    @Serializable(with = URLSerializer::class) var webUrl: URL? = null
) : BFSerializable {

    // Encodes this app with the shared SDK string format
    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The module lookup returns an untyped serializer, so it is cast to
        // SerializationStrategy<BFApp> before encoding this instance.
        @Suppress("UNCHECKED_CAST")
        return format.encodeToString(
            format.serializersModule.serializer(typeOf<BFApp>()) as SerializationStrategy<BFApp>,
            this
        )
    }
}
