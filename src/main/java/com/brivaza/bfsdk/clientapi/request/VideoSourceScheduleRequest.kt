/*
 * Builds the JSON body for a paged video source schedule query. The query filters by ID lists, a
 * broadcast title template, a date span and before/after dates, and adds paging and sort settings
 * under snake_case keys. A companion factory builds a first-page request from schedule parameters,
 * and the request is then serialized with a shared format.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.api.DateSpan
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1
import java.util.Date
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * Properties without a SerialName keep their Kotlin names as JSON keys, for example
 * videoSourceIds. The before and after dates are written as strings by the custom date serializer.
 * The page property has no default and must be passed, while perPage defaults to 25.
 */
@Serializable
class VideoSourceScheduleRequest(
    var ids: ArrayList<Long>? = null,
    var sites: ArrayList<Long>? = null,
    var customers: ArrayList<Long>? = null,
    var sections: ArrayList<Long>? = null,
    var videoSourceIds: ArrayList<Long>? = null,
    
    @SerialName("broadcast_title_template")
    var broadcastTitleTemplate: String? = null,
    
    @SerialName("date_span")
    var dateSpan: DateSpan? = null,
    
    @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class)
    var before: Date? = null,
    
    @Serializable(with = DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class)
    var after: Date? = null,
    
    override var page: Long,
    
    @SerialName("per_page")
    override var perPage: Long = 25,
    
    @Serializable(with = SortBySerializer::class)
    @SerialName("sort_by")
    override var sortBy: BFSortableEnums.SortBy? = null,
    
    @Serializable(with = SortDirSerializer::class)
    @SerialName("sort_dir")
    override var sortDir: BFSortableEnums.SortDir? = null
): BFPageRequest(), BFSerializable {
    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is resolved from the shared format's module by reified type, so it uses
        // that format's configuration and registrations.
        return format.encodeToString(format.serializersModule.serializer(typeOf<VideoSourceScheduleRequest>()), this)
    }
    
    companion object {
        /**
         * Copies the four ID lists from the params and leaves every other filter null, so the
         * request gets page 1 and 25 per page unless told otherwise.
         */
        fun from(
            search: VideoSourceScheduleParams,
            page: Long = 1
        ) = VideoSourceScheduleRequest(
            videoSourceIds = search.videoSourceId,
            customers = search.customer,
            sites = search.site,
            sections = search.section,
            page = page
        )
    }
}
