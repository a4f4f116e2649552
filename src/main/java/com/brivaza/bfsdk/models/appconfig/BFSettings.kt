/*
 * Holds up to five optional settings sections, lists the ones that are present, and encodes itself
 * to JSON through the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFSettings(
    var search: BFSearch? = null,
    var editSites: BFEditSites? = null,
    var userManagement: BFUserManagement? = null,
    var editNotifications: BFEditNotifications? = null,
    var about: BFAbout? = null
) : BFSerializable {
    /**
     * Adds the non-null sections in declaration order, so with only search and about set the
     * result is [search, about], and with all null it is empty.
     */
    fun getItems(): ArrayList<BFSetting> {
        val items = ArrayList<BFSetting>()
        search?.let { items.add(it) }
        editSites?.let { items.add(it) }
        userManagement?.let { items.add(it) }
        editNotifications?.let { items.add(it) }
        about?.let { items.add(it) }
        return items
    }

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up for BFSettings in the shared format's serializers module.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFSettings>()), this)
    }
}
