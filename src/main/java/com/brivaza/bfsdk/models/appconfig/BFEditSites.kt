/*
 * Describes a site-editing setting with a title, a description and an optional sort field and
 * direction, and encodes it as a JSON string through the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.models.serializers.SortBySerializer
import com.brivaza.bfsdk.models.serializers.SortDirSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

/**
 * Both sort properties default to null, and the annotations on them make SortBySerializer and
 * SortDirSerializer encode and decode them instead of the plugin's default enum handling.
 */
@kotlinx.serialization.Serializable
class BFEditSites(
    @Serializable(with = SortBySerializer::class)
    var sortBy: BFSortableEnums.SortBy? = null,
    @Serializable(with = SortDirSerializer::class)
    var sortDir: BFSortableEnums.SortDir? = null,
    override val title: String, override val description: String): BFSetting, BFSerializable {
    override fun toJsonString(): String {
        // Same shared string-format lookup as the other settings.
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFEditSites>()), this)
    }
}
