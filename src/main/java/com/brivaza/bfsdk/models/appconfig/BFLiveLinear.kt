/*
 * Serializable live linear stream entry where title and proxyBroadcastId are required constructor
 * arguments and the other fields default to null, zero or false.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFLiveLinear(
    var title: String,
    var proxyBroadcastId: Long,
    var description: String? = null,
    var srcUrl: String? = null,
    var proxyBroadcastSiteId: Long = 0,
    var isAutoMute: Boolean = false,
    var livestreamTokenUrl: String? = null
) : BFSerializable {

    /**
     * Encodes through the shared BFSerializable.serializer instance, so that instance's settings
     * decide the JSON output.
     */
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString<BFLiveLinear>(this)
    }
}
