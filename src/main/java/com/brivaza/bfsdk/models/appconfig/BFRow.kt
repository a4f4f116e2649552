/*
 * Models one configurable app row: a required kind and title plus optional parameter objects for
 * the different row kinds. It serializes itself to JSON through the shared BFSerializable format.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

@Serializable
class BFRow(
    var type: Type,
    var title: String,
    var mobileTitle: String? = null,
    var broadcastSearchParams: BFBroadcastSearch? = null,
    var siteSearchParams: BFSiteSearch? = null,
    var embeddedAppParams: BFEmbeddedApp? = null,
    var settingsParams: BFSettings? = null,
    var newsParams: BFNews? = null,
    val videoSourceScheduleSearchParams: VideoSourceScheduleParams? = null,
    var sponsorsParams: BFSponsorsParams? = null
): BFSerializable {

    override fun toJsonString(): String {
        val format = BFSerializable.serializer
        // Resolves the BFRow serializer from the shared format's serializers module, then encodes
        // with that same format's settings.
        return format.encodeToString(format.serializersModule.serializer(typeOf<BFRow>()), this)
    }

    @Serializable
    enum class Type {
        @SerialName("broadcast")
        Broadcast,

        @SerialName("site")
        Site,

        @SerialName("EmbeddedApp")
        @JsonNames("embeddedApp", "embedded_app")
        EmbeddedApp,

        @SerialName("news")
        News,

        @SerialName("settings")
        Settings,

        @SerialName("sponsors")
        Sponsors,

        @SerialName("videoSourceSchedule")
        VideoSourceSchedule,
    }
}
