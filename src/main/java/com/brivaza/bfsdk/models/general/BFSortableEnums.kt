/*
 * Defines the sort field and sort direction enums for listings. Both hand serialization to custom
 * serializers, so SortBySerializer and SortDirSerializer set their wire form rather than the
 * constant names.
 */
package com.brivaza.bfsdk.models.general

import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer

import kotlinx.serialization.Serializable

class BFSortableEnums {

    /**
     * Selectable sort options for listings.
     */
    @Serializable(with = SortBySerializer::class)
    enum class SortBy {
        date,
        status,
        id,
        title,
        description,
        playlist,
        unkown
    }

    /**
     * Selectable sort direction for listings.
     */
    @Serializable(with = SortDirSerializer::class)
    enum class SortDir {
        Asc,
        Desc,
        Unknown
    }
}
