package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class VideoSourceScheduleParams(
    var videoSourceId : ArrayList<Long>? = null,
    var customer: ArrayList<Long>? = null,
    var site: ArrayList<Long>? = null,
    var section: ArrayList<Long>? = null
) : BFSerializable {
    override fun toJsonString() : String {
        // The cast throws ClassCastException unless the shared serializer is a text format.
        val format = BFSerializable.serializer as StringFormat
        // The serializer is resolved through the format's own module, so contextual registrations
        // there apply.
        return format.encodeToString(format.serializersModule.serializer(typeOf<VideoSourceScheduleParams>()), this)
    }
}
