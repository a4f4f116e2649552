/*
 * Holds one page of video source schedules for a date span, with paging and sort metadata that
 * override the fields of BFPageResponse. Kotlinx serialization maps the snake_case JSON keys to
 * these properties, and the two sort fields use their own serializers.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.DateSpan
import com.brivaza.bfsdk.models.api.VideoSourceSchedule
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * When decoding, keys for dateSpan, videoSourceSchedules and numItems behave differently:
 * videoSourceSchedules and numItems fall back to null if absent, while properties without defaults
 * need their keys.
 */
@Serializable
class VideoSourceScheduleResponse(
    @SerialName("date_span")
    var dateSpan: DateSpan,

    @SerialName("video_source_schedules")
    var videoSourceSchedules: ArrayList<VideoSourceSchedule>? = null,


    @SerialName("page")
    override var page: Long,

    @SerialName("item_count")
    override var itemCount: Long?,

    @SerialName("num_items")
    override var numItems: Long? = null,

    @SerialName("num_pages")
    override var numPages: Long,

    @SerialName("per_page")
    override var perPage: Long,

    @SerialName("sort_by")
    @Serializable(with = SortBySerializer::class)
    override var sortBy: BFSortableEnums.SortBy?,

    @SerialName("sort_dir")
    @Serializable(with = SortDirSerializer::class)
    override var sortDir: BFSortableEnums.SortDir?,

): BFPageResponse(), BFSerializable {

    /**
     * Encodes through the shared BFSerializable serializer, using the static type to pick this
     * class's generated serializer.
     */
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
