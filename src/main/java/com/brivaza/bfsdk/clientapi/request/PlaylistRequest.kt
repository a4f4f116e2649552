/*
 * Holds playlist filters and pagination for a playlist request and turns them into JSON. The
 * filter fields (id, title, site slugs or ids, broadcast, video, section) are all optional. The
 * paging and sorting fields override members of BFPageRequest. page must always be given, while
 * perPage falls back to 25. The sort fields go through their own serializers. toJsonString encodes
 * the whole object with the shared BFSerializable format.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * PlaylistRequest — the filter + pagination request DTO for playlists.
 */
@Serializable
class PlaylistRequest (
    @SerialName("id"          ) var id: Long?                             = null,
    @SerialName("title"       ) var title: String?                        = null,
    @SerialName("sites"       ) var siteSlugs: ArrayList<String>?         = null,
    @SerialName("site_id"     ) var siteIds: ArrayList<Long>?             = null,
    @SerialName("broadcast_id") var broadcastId: Long?                    = null,
    @SerialName("video_id"    ) var videoId: Long?                        = null,
    @SerialName("section_id"  ) var sectionId: Long?                      = null,

    @SerialName("page"        ) override var page: Long,
    @SerialName("per_page"    ) override var perPage: Long = 25,
    @Serializable(with = SortBySerializer::class)
    @SerialName("sort_by"     ) override var sortBy: BFSortableEnums.SortBy? = null,
    @Serializable(with = SortDirSerializer::class)
    @SerialName("sort_dir"    ) override var sortDir: BFSortableEnums.SortDir? = null,

) : BFPageRequest(), BFSerializable {
    /**
     * Encodes with the serializer for PlaylistRequest, so every constructor property is written
     * under its SerialName key, such as "per_page".
     */
    override fun toJsonString(): String {
        // Uses the shared format so this request follows the same JSON settings as other
        // BFSerializable types.
        val format = BFSerializable.serializer
        return format.encodeToString(this)
    }
}
