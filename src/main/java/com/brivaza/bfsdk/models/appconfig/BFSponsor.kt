/*
 * Models one sponsor with a title, web link and three optional thumbnail image URLs, and encodes
 * itself to JSON through the shared BFSerializable serializer.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class BFSponsor (
    val title: String,
    val webUrl: String,
    @Serializable(with = URLSerializer::class) var thumbnailSmallUrl: URL? = null,
    @Serializable(with = URLSerializer::class) var thumbnailMediumUrl: URL? = null,
    @Serializable(with = URLSerializer::class) var thumbnailLargeUrl: URL? = null
): BFSerializable{
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
