/*
 * Models one page of playlists from the client API, mapping snake_case JSON keys onto the paging
 * and sort fields of BFPageResponse and re-encoding itself to JSON through toJsonString.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.BFPlaylist
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * numItems defaults to null, so a payload without "num_items" still decodes.
 */
@Serializable
class PlaylistResponse(
    var playlists: List<BFPlaylist>,
    @SerialName("page") override var page: Long,
    @SerialName("item_count") override var itemCount: Long?,
    @SerialName("num_items") override var numItems: Long? = null,
    @SerialName("num_pages") override var numPages: Long,
    @SerialName("per_page") override var perPage: Long,
    @Serializable(SortBySerializer::class)
    @SerialName("sort_by") override var sortBy: BFSortableEnums.SortBy?,
    @Serializable(SortDirSerializer::class)
    @SerialName("sort_dir") override var sortDir: BFSortableEnums.SortDir?,
) : BFPageResponse(), BFSerializable {

    override fun toJsonString(): String {
        val serializer = BFSerializable.serializer
        // The reified call uses the generated PlaylistResponse serializer, including
        // SortBySerializer and SortDirSerializer, under the shared BFSerializable instance's
        // configuration.
        return serializer.encodeToString(this)
    }

}
