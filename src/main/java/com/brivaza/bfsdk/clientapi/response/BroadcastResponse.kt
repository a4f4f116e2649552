/*
 * Holds one page of broadcasts with its list name, paging counts and sort settings, mapping
 * snake_case JSON keys onto the inherited properties through SerialName, with custom serializers
 * for the two sort fields. Setting domain pushes the value down to the broadcasts, and
 * toJsonString encodes the whole object through the shared BFSerializable format, using a
 * serializer looked up for this type in that format's module.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
class BroadcastResponse (
    var list: String,
    val broadcasts: List<BFBroadcast>,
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
    override var sortDir: BFSortableEnums.SortDir?

): BFPageResponse(), BFSerializable {

    var domain: String? = null
        set(value) {
            field = value
            // Every broadcast gets the same value, null included; with an empty list only the
            // field itself changes.
            for (broadcast in broadcasts) {
                broadcast.domain = value
            }
        }

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<BroadcastResponse>()), this)
    }

}
