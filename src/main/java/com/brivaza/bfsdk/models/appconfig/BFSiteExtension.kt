/*
 * Holds display data for one site extension: a required siteId, an optional title and description,
 * six optional image URLs and a playlist-rows flag that defaults to false. toJsonString encodes
 * the whole object with the serializer shared through BFSerializable.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFSiteExtension(
    var title: String? = null,
    var siteId: Long,
    var description: String? = null,
    @Serializable(with = URLSerializer::class)
    var backgroundUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var thumbnailSmallUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var thumbnailMediumUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var thumbnailLargeUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var bannerUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var iconUrl: URL? = null,
    var isPlaylistRows: Boolean = false
) : BFSerializable {

    override fun toJsonString(): String {
        val json = BFSerializable.serializer
        // The reified encodeToString picks the plugin-generated serializer for this class.
        return json.encodeToString(this)
    }
}
