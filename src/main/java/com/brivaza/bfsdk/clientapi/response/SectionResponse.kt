/*
 * Models one page of sections decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * the paging properties it overrides from BFPageResponse and reading sort fields through custom
 * serializers. toJsonString turns an instance back into JSON with the serializer shared through
 * BFSerializable.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class SectionResponse(
    var sections: List<BFSection>,
    override var page: Long,
    @SerialName("item_count") override var itemCount: Long?,
    @SerialName("num_items") override var numItems: Long? = null,
    @SerialName("num_pages") override var numPages: Long,
    @SerialName("per_page") override var perPage: Long,
    @SerialName("sort_by") @Serializable(with = SortBySerializer::class) override var sortBy: BFSortableEnums.SortBy?,
    @SerialName("sort_dir") @Serializable(with = SortDirSerializer::class) override var sortDir: BFSortableEnums.SortDir?
) : BFPageResponse(), BFSerializable{
    override fun toJsonString(): String {
        // The explicit type argument selects the serializer that @Serializable generates for
        // SectionResponse, so the output uses these SerialName keys and sort serializers.
        return BFSerializable.serializer.encodeToString<SectionResponse>(this)
    }
}
