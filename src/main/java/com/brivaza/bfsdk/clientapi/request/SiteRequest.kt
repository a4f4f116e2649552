/*
 * Holds the filters, paging and sort settings for a site query and turns them into JSON with
 * snake_case keys. The shared serializer in BFSerializable does the encoding. The two modified
 * dates go through a dedicated date-to-string serializer, and the sort values use their own
 * serializers. The companion builder starts a request from a BFSiteSearch for one page.
 */
package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.appconfig.BFSiteSearch
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1
import java.util.ArrayList
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Every constructor argument is optional except page, which the caller must always give. perPage
 * defaults to 25, and each filter defaults to null.
 */
@Serializable
class SiteRequest(
    @SerialName(value = "site")
    var sites: ArrayList<String>? = null,
    @SerialName(value = "site_ids")
    var siteIds: ArrayList<Long>? = null,
    @SerialName(value = "title")
    var title: String? = null,
    @SerialName(value = "customer_id")
    var customerId: Long? = null,
    @SerialName(value = "slug")
    var slug: String? = null,
    @SerialName(value = "date_modified_before")
    @Serializable( DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class )
    var dateModifiedBefore: Date? = null,
    @SerialName(value = "date_modified_after")
    @Serializable( DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class )
    var dateModifiedAfter: Date? = null,
    override var page: Long,
    @SerialName(value = "per_page")
    override var perPage: Long = 25,
    @SerialName(value = "sort_by")
    @Serializable(with = SortBySerializer::class)
    override var sortBy: BFSortableEnums.SortBy? = null,
    @SerialName(value = "sort_dir")
    @Serializable(with = SortDirSerializer::class)
    override var sortDir: BFSortableEnums.SortDir? = null,
) : BFPageRequest(), BFSerializable
{
    //region BFSerializable
    override fun toJsonString(): String
    {
        // Encodes with the shared serializer instance, so the output format follows that
        // instance's configuration.
        return BFSerializable.serializer.encodeToString<SiteRequest>(this)
    }
    //endregion
    companion object
    {
        // Copies only sortBy, sortDir and defaultSiteIds from the search. For example,
        // from(search, 2) yields page 2 with perPage 25, and sites, title and the dates stay null.
        fun from(search: BFSiteSearch, page: Long): SiteRequest {
            return SiteRequest(
                sortBy = search.sortBy,
                sortDir = search.sortDir,
                siteIds = search.defaultSiteIds,
                page = page
            )
        }
    }
}
