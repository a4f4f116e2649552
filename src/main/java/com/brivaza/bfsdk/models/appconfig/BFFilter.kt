package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

/**
 * Every flag defaults to false, so keys absent from decoded JSON leave that filter hidden.
 */
@Serializable
class BFFilter(
    /**If user can filter posts by site.*/
    var isShowSitesFilter: Boolean = false,
    /**If user can filter posts by section.*/
    var isShowSectionsFilter: Boolean = false,
    /**If user can filter posts by date.*/
    var isShowDateFilter: Boolean = false,
    /**Ability to search for posts by title.*/
    var isShowTitleFilter: Boolean = false
) : BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up in the format's own module, so its registrations apply.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFFilter>()), this)
    }
}
