/*
 * Wraps an optional sponsor list so it encodes as one JSON object through the shared
 * BFSerializable serializer; the null default lets decoding omit the list.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFSponsorsParams (
    val sponsors: ArrayList<BFSponsor>? = null
): BFSerializable{
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
