/*
 * Serializable record with a required title, an optional description and an auto-mute flag that
 * defaults to false, encoded to JSON through the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFSimulatedLive(
    var title: String, var description: String? = null, var isAutoMute: Boolean = false
) : BFSerializable {
    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // The serializer is looked up for BFSimulatedLive in the shared module.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFSimulatedLive>()), this)
    }
}
