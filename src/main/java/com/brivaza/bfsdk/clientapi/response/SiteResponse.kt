/*
 * Holds one page of sites from the client API, together with the paging and sorting fields it
 * overrides from BFPageResponse, and can turn itself back into JSON. Snake-case keys map onto the
 * Kotlin properties, and the two sort fields are written and read through their own serializers.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
class SiteResponse(
    var sites: List<BFSite>,
    override var page: Long,
    @SerialName("item_count") override var itemCount: Long? = null,
    @SerialName("num_items") override var numItems: Long?,
    @SerialName("num_pages") override var numPages: Long,
    @SerialName("per_page") override var perPage: Long,
    @Serializable(with = SortBySerializer::class) @SerialName("sort_by") override var sortBy: BFSortableEnums.SortBy?,
    @Serializable(with = SortDirSerializer::class) @SerialName("sort_dir") override var sortDir: BFSortableEnums.SortDir?,
    ): BFPageResponse(), BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up from the full SiteResponse type in the shared format's
        // module, so the output follows that format's settings.
        return format.encodeToString(format.serializersModule.serializer(typeOf<SiteResponse>()), this)
    }
}
