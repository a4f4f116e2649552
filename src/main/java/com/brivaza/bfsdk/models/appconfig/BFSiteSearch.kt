/*
 * Holds site-search settings (default site ids, whether favorite sites are appended, and an
 * optional sort field and direction) and encodes them as JSON.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFSiteSearch(
    var defaultSiteIds: ArrayList<Long> = ArrayList(),
    var isAppendFavoriteSites: Boolean = false,

    @Serializable(with = SortBySerializer::class)
    var sortBy: BFSortableEnums.SortBy? = null,

    @Serializable(with = SortDirSerializer::class)
    var sortDir: BFSortableEnums.SortDir? = null,

    ): BFSerializable {

    override fun toJsonString(): String {
        // Encoding goes through the shared serializer held by BFSerializable, so its configuration
        // decides the JSON form.
        return BFSerializable.serializer.encodeToString(this)
    }
}
