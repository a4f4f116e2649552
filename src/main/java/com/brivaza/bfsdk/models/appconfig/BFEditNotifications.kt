package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@kotlinx.serialization.Serializable
class BFEditNotifications(override val title: String, override val description: String): BFSetting, BFSerializable {
    override fun toJsonString(): String {
        // The cast throws ClassCastException if the shared serializer is not a string format; the
        // lookup uses that format's module.
        val format = BFSerializable.serializer as StringFormat
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFEditNotifications>()), this)
    }
}
