/*
 * Holds the title and description of a notification-editing setting and encodes it as a JSON
 * string through the shared BFSerializable format, resolving the serializer from this class's
 * runtime type.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@kotlinx.serialization.Serializable
class BFEditNotifications(override val title: String, override val description: String): BFSetting, BFSerializable {
    override fun toJsonString(): String {
        // The lookup uses the shared format's module.
        val format = BFSerializable.serializer
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFEditNotifications>()), this)
    }
}
