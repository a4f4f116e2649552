/*
 * Wraps a mutable BFApp list, empty by default, and encodes the wrapper as JSON through the shared
 * BFSerializable format's type-based serializer lookup.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@kotlinx.serialization.Serializable
class BFEmbeddedApp(var embeddedApps: ArrayList<BFApp> = ArrayList()): BFSerializable {
    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFEmbeddedApp>()), this)
    }
}
