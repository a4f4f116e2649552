/*
 * Holds a domain plus optional site and section id lists, and serializes itself to JSON with the
 * shared BFSerializable serializer.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFVCloud(var domain: String, var siteIds: ArrayList<Long>? = null, var sectionIds: ArrayList<Long>? = null) : BFSerializable {
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
