package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.enums.EndMode
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.IntStringToBooleanSerializer
import com.brivaza.bfsdk.models.serializers.URLSerializer
import com.brivaza.bfsdk.models.serializers.dates.DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * Every property is non-null with no default, so decoding fails if any key is missing or null. The
 * date property has no SerialName, so its JSON key is the property name "date". The two flags, the
 * image URLs and the date are read through their custom serializers rather than as plain JSON
 * types.
 */
@Serializable
public class VideoSourceSchedule(
    /** Id of the video source schedule record */
    @SerialName("id") public var id: Long,

    /** The title of the video source schedule */
    @SerialName("title") public var title: String,

    /** The message displayed in the player */
    @SerialName("player_message") public var playerMessage: String,

    /** The expected duration of the video source schedule */
    @SerialName("expected_duration") public var expectedDuration: Long,

    /** Id of the video source */
    @SerialName("video_source_id") public var videoSourceId: Long,

    /** Id of the site the video source is from */
    @SerialName("site_id") public var siteId: Long,

    /** Title of the site */
    @SerialName("site_title") public var siteTitle: String,

    /** Id of the section the video source is from */
    @SerialName("section_id") public var sectionId: Long,

    /** Title of the section */
    @SerialName("section_title") public var sectionTitle: String,

    /** Date of the video source broadcast */
    @Serializable(with=DateAsStringSerializer_CMS_BROADCAST_DATE_FORMAT_1::class)
    public var date: Date,

    /** Timezone of the video source broadcast */
    @SerialName("timezone") public var timeZone: String,

    /** Whether or not game detection is enabled for the live broadcast */
    @Serializable(with=IntStringToBooleanSerializer::class)
    @SerialName("game_detection_enabled") public var gameDetectionEnabled: Boolean,

    /** Whether or not production automation is enabled for the live broadcast */
    @Serializable(with=IntStringToBooleanSerializer::class)
    @SerialName("production_automation_enabled") public var productionAutomationEnabled: Boolean,

    /** The end mode of the live broadcast */
    @SerialName("end_mode") public var endMode: EndMode,

    /** URL for the large image */
    @Serializable(with=URLSerializer::class)
    @SerialName("large_image") public var largeImage: URL,

    /** URL for the medium image */
    @Serializable(with=URLSerializer::class)
    @SerialName("medium_image") public var mediumImage: URL,

    /** URL for the small image */
    @Serializable(with=URLSerializer::class)
    @SerialName("small_image") public var smallImage: URL,

    ) : BFSerializable {
    override fun toJsonString(): String {
        // This uses the shared format from BFSerializable, so this model is encoded with the same
        // settings as the other models.
        val format = BFSerializable.Companion.serializer

        // The type argument is inferred from this, so the generated VideoSourceSchedule serializer
        // is used. The output therefore keeps the same SerialName keys and field serializers as
        // decoding.
        return format.encodeToString(format.serializersModule.serializer(), this)
    }

}
