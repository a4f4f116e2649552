/*
 * Holds one serializable screen layout: its kind, optional title and image URLs, optional
 * parameters for the simulated-live and live-linear modes, and a mutable list of rows. The
 * per-kind parameter properties have no backing fields and rescan the rows on every read, so they
 * follow later edits to the list. Encoding to JSON goes through the shared serializer on
 * BFSerializable.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * java.net.URL has no built-in kotlinx serializer, so every URL field names URLSerializer; type
 * has no default and must be present in the input.
 */
@Serializable
class BFLayout(
    var mobileTitle: String? = null,
    var type: Type,
    @Serializable(with = URLSerializer::class)
    var backgroundUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var bannerUrl: URL? = null,
    var allowChildBanners: Boolean = false,
    @Serializable(with = URLSerializer::class)
    var mobileBackgroundUrl: URL? = null,
    @Serializable(with = URLSerializer::class)
    var logoUrl: URL? = null,
    var simulatedLiveParams: BFSimulatedLive? = null,
    var liveLinearParams: BFLiveLinear? = null,
    var rows: ArrayList<BFRow> = ArrayList()
) : BFSerializable {

    /**
     * JSON carries the names given in SerialName, so "simulatedLive" decodes to SimulatedLive.
     */
    @Serializable
    enum class Type {
        @SerialName("rows") Rows,
        @SerialName("image") Image,
        @SerialName("simulatedLive") SimulatedLive,
        @SerialName("liveLinear") LiveLinear,
        @SerialName("search") Search
    }

    /**
     * Only the first row of the matching type counts, so with two Broadcast rows the second is
     * ignored; the result is null when no such row exists or that row lacks params.
     */
    val broadcastSearchParams: BFBroadcastSearch?
        get() = rows.firstOrNull { it.type == BFRow.Type.Broadcast }?.broadcastSearchParams

    val siteSearchParams: BFSiteSearch?
        get() = rows.firstOrNull { it.type == BFRow.Type.Site }?.siteSearchParams

    val embeddedAppParams: BFEmbeddedApp?
        get() = rows.firstOrNull { it.type == BFRow.Type.EmbeddedApp }?.embeddedAppParams

    val settingsParams: BFSettings?
        get() = rows.firstOrNull { it.type == BFRow.Type.Settings }?.settingsParams

    val newsParams: BFNews?
        get() = rows.firstOrNull { it.type == BFRow.Type.News }?.newsParams

    val videoSourceScheduleSearchParams: VideoSourceScheduleParams?
        get() = rows.firstOrNull { it.type == BFRow.Type.VideoSourceSchedule }?.videoSourceScheduleSearchParams

    val sponsorsParams: BFSponsorsParams?
        get() = rows.firstOrNull { it.type == BFRow.Type.Sponsors }?.sponsorsParams

    /**
     * Properties without backing fields, like the getters above, are not written to the output.
     */
    override fun toJsonString(): String {
        return BFSerializable.serializer.encodeToString(this)
    }
}
