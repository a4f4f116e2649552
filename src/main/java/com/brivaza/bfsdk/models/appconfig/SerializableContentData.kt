/*
 * Bundles domain, app config, sites, sections, layout, two theme colors and a view-model key into
 * one kotlinx-serializable value, encoded to JSON with the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.viewmodels.content.ContentViewModelKey
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
data class SerializableContentData(
    val domain: String,
    val appConfig: BFAppConfig,
    val sites: ArrayList<BFSite>,
    val sections: ArrayList<BFSection>,
    val layout: BFLayout,
    val primaryThemeColor: Int,
    val secondaryThemeColor: Int,
    val key: ContentViewModelKey,
) : BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is resolved by reified type from that shared format's serializersModule,
        // so the shared format encodes this object.
        return format.encodeToString(
            format.serializersModule.serializer(typeOf<SerializableContentData>()),
            this
        )
    }
}
