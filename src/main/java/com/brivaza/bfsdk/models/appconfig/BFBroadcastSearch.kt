package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.general.ViewerStatus
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import com.brivaza.bfsdk.models.serializers.ViewerStatusSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

/**
 * Class for searching broadcasts
 *
 * @property title String? - The title to search for
 * @property siteIds ArrayList<[Long]> - A list of site ids to search for
 * @property sectionIds ArrayList<[Long]> - A list of section ids to search for
 * @property list [BFBroadcastEnums.ListType]? - The type of list
 * @property viewerStatus [ViewerStatus]? - The viewer status to filter by
 * @property playlistId [Long]? - The playlist id to filter by
 * @property beforeDelta [Long]? - The "before" delta bound
 * @property afterDelta [Long]? - The "after" delta bound
 * @property sortBy [BFSortableEnums.SortBy]? - The field to sort by
 * @property sortDir [BFSortableEnums.SortDir]? - The sort direction
 */
@Serializable
class BFBroadcastSearch(
    var title: String? = null,
    var siteIds: ArrayList<Long> = arrayListOf(),
    var sectionIds: ArrayList<Long> = arrayListOf(),
    var list: BFBroadcastEnums.ListType? = null,
    @Serializable(with = ViewerStatusSerializer::class)
    var viewerStatus: ViewerStatus? = null,
    var playlistId: Long? = null,
    var beforeDelta: Long? = null,
    var afterDelta: Long? = null,
    @Serializable(with = SortBySerializer::class)
    var sortBy: BFSortableEnums.SortBy? = null,
    @Serializable(with = SortDirSerializer::class)
    var sortDir: BFSortableEnums.SortDir? = null,
) : BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is resolved through the format's own module, so any contextual
        // registrations in it apply. Whether null fields and empty id lists appear in the output
        // depends on how the shared format treats default values.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFBroadcastSearch>()), this)
    }
}
