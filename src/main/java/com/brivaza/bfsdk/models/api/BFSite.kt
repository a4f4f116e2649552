/*
 * Holds one site record as read from and written to JSON with kotlinx.serialization. Snake_case
 * keys map onto the properties through @SerialName, the modified date goes through a nullable date
 * serializer, and image and link fields go through URLSerializer. Encoding back to text uses the
 * format shared through BFSerializable.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable
import java.net.URL
import java.util.Date
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
class BFSite(
    var title: String,
    var id: Long,

    @SerialName("customer_id")
    var customerId: Long = 0,

    var description: String? = null,
    var slug: String? = null,

    @SerialName("date_modified")
    @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1_Nullable::class)
    var dateModified: Date? = null,

    @SerialName("large_image")
    @Serializable(with = URLSerializer::class)
    var largeImage: URL? = null,

    @SerialName("medium_image")
    @Serializable(with = URLSerializer::class)
    var mediumImage: URL? = null,

    @SerialName("small_image")
    @Serializable(with = URLSerializer::class)
    var smallImage: URL? = null,

    @Serializable(with = URLSerializer::class)
    var backgroundUrl: URL? = null,

    @Serializable(with = URLSerializer::class)
    var bannerUrl: URL? = null,

    @Serializable(with = URLSerializer::class)
    var iconUrl: URL? = null,

    var isPlaylistRows: Boolean = false
) : BFSerializable {
    override fun toJsonString(): String {
        // Encode with the shared format, resolving the serializer through its module
        val format = BFSerializable.serializer
        // The serializer looked up for the BFSite type applies the per-field serializers declared
        // above, so output keys match the input names.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFSite>()), this)
    }
}
