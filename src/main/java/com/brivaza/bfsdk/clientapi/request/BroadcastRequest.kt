/*
 * Describes a paged broadcast query whose properties map to snake_case JSON keys through their
 * serial names. A request is built either directly or from a saved search with `from`, and
 * `toJsonString` turns it into JSON using the shared format in `BFSerializable`. Paging and
 * sorting override members of `BFPageRequest`, so generic paging code can step pages on any
 * instance.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.general.ViewerStatus
import com.brivaza.bfsdk.models.serializers.CMS_LongArray
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import com.brivaza.bfsdk.models.serializers.ViewerStatusSerializer
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import java.util.Date
import kotlin.reflect.typeOf

/**
 * Every filter is optional and null by default. `page` has no default, so each caller must choose
 * one, and `perPage` falls back to 25. Section ids and the two dates go through their own
 * serializers instead of the default encoding.
 */
@Serializable
class BroadcastRequest(
    @SerialName("site")
    var site: String? = null,
    @SerialName("sites")
    var siteSlugs: ArrayList<String>? = null,
    @SerialName("site_id")
    var siteIds: ArrayList<Long>? = null,
    @SerialName("list")
    var list: BFBroadcastEnums.ListType? = null,
    @SerialName("auto_play")
    var isAutoplay: Boolean? = null,
    @SerialName("section_id")
    @Serializable(with = CMS_LongArray::class)
    var sectionIds: ArrayList<Long>? = null,
    @SerialName("playlist_id")
    var playlistId: Long? = null,
    @SerialName("id")
    var id: Long? = null,
    @SerialName("stream_name")
    var streamName: String? = null,
    @SerialName("title")
    var title: String? = null,
    @SerialName("volume")
    var includeVolumeControls: Boolean? = null,
    @SerialName("embed_width")
    var embedWidth: Int? = null,
    @SerialName("shared")
    var isShared: Boolean? = null,
    @SerialName("include_deletions")
    var isIncludeDeletions: Boolean? = null,
    @SerialName("include_unavailable")
    var isIncludeUnavailable: Boolean? = null,
    @SerialName("deleted_page")
    var deletedPage: Long? = null,
    @SerialName("viewer_status")
    @Serializable(with = ViewerStatusSerializer::class)
    var viewerStatus: ViewerStatus? = null,
    @SerialName("default_video_source")
    var defaultVideoSource: Long? = null,
    @SerialName("before")
    @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class)
    var before: Date? = null,
    @SerialName("after")
    @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class)
    var after: Date? = null,
    @SerialName("page")
    override var page: Long,
    @SerialName("per_page")
    override var perPage: Long = 25L,
    @SerialName("sort_by")
    @Serializable(with = SortBySerializer::class)
    override var sortBy: BFSortableEnums.SortBy? = null,
    @SerialName("sort_dir")
    @Serializable(with = SortDirSerializer::class)
    override var sortDir: BFSortableEnums.SortDir? = null,
) : BFPageRequest(), BFSerializable {

    override fun toJsonString(): String {
        // Using the shared format keeps this request's JSON settings the same as other
        // serializable models.
        val format = BFSerializable.serializer
        // The serializer is found at runtime from the `KType` through the format's module, so
        // contextual serializers registered in that module are taken into account.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BroadcastRequest>()), this)
    }

    companion object {
        /**
         * Only title, site ids, section ids, list, viewer status, playlist, sort order and the two
         * dates are copied from the search. Every other filter stays null and `perPage` stays 25.
         * Each delta goes straight into `Date(Long)`, which reads it as milliseconds since the
         * epoch, so an `afterDelta` of 0 gives the epoch start. A null delta leaves that bound
         * null.
         */
        fun from(search: BFBroadcastSearch, page: Long): BroadcastRequest {
            return BroadcastRequest(
                title = search.title,
                siteIds = search.siteIds,
                sectionIds = search.sectionIds,
                list = search.list,
                viewerStatus = search.viewerStatus,
                playlistId = search.playlistId,
                sortBy = search.sortBy,
                sortDir = search.sortDir,
                before = search.beforeDelta?.let { Date(it) },
                after = search.afterDelta?.let { Date(it) },
                page = page
            )
        }
    }
}
