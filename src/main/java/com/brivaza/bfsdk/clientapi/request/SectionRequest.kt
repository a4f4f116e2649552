/*
 * Describes a paged section query whose filters and paging settings serialize to JSON under
 * snake_case keys like section_ids and per_page, with sort fields written by custom serializers.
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
 * Callers must always pass page because it has no default; perPage falls back to 25, and the list
 * filters start as empty lists rather than null.
 */
@Serializable
class SectionRequest(
    var site: String? = null,
    var sites: ArrayList<Long> = ArrayList(),
    @SerialName("section_ids")
    var sectionIds: ArrayList<Long> = ArrayList(),
    var id: Long? = null,
    var title: String? = null,
    @SerialName("video_id")
    var videoId: Long? = null,
    @SerialName("broadcast_id")
    var broadcastId: Long? = null,
    override var page: Long,
    @SerialName("per_page")
    override var perPage: Long = 25,
    @SerialName("sort_by")
    @Serializable(with = SortBySerializer::class)
    override var sortBy: BFSortableEnums.SortBy? = null,
    @SerialName("sort_dir")
    @Serializable(with = SortDirSerializer::class)
    override var sortDir: BFSortableEnums.SortDir? = null
) : BFPageRequest(), BFSerializable {
    /**
     * Encoding uses the shared serializer held on BFSerializable, so that instance's configuration
     * decides how nulls and defaults appear in the output.
     */
    override fun toJsonString(): String =
        BFSerializable.serializer.encodeToString(this)
}
