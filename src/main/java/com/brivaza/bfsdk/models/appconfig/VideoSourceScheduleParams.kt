/*
 * Holds four optional lists of Long ids and encodes them to a JSON string with the shared format
 * from BFSerializable.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.Serializable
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
        val format = BFSerializable.serializer
        // The serializer is looked up by reified type in the format's own serializers module, so
        // registrations made in that module are used.
        return format.encodeToString(format.serializersModule.serializer(typeOf<VideoSourceScheduleParams>()), this)
    }
}
