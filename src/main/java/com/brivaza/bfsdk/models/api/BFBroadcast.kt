/*
 * Holds one broadcast record as read from and written to JSON with kotlinx.serialization, mapping
 * snake_case keys onto properties. Two computed properties derive values from raw fields: a UTC
 * date parsed from dateStr, and the player source address pulled out of the embed HTML.
 * toJsonString encodes through the shared BFSerializable serializer, and toBroadcastInfo flattens
 * the record into a BroadcastInfo.
 */
package com.brivaza.bfsdk.models.api

import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.serializers.BroadcastStatusSerializer
import com.brivaza.bfsdk.models.serializers.URLSerializer
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.reflect.typeOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
class BFBroadcast (
    @SerialName("id")
    var id: Long,
    @SerialName("site_id")
    var siteId: Long,
    @SerialName("site")
    var siteSlug: String? = null,
    @SerialName("site_title")
    var siteTitle: String,
    @SerialName("section_id")
    var sectionId: Long,
    @SerialName("section_title")
    var sectionTitle: String,
    @SerialName("template_id")
    var templateId: Long? = null,
    @SerialName("contact_name") var contactName: String? = null,
    @SerialName("contact_email") var contactEmail: String? = null,
    @SerialName("contact_phone") var contactPhone: String? = null,
    @SerialName("contact_sms") var contactSms: String? = null,
    @SerialName("title")
    var title: String,
    @SerialName("description")
    var description: String? = null,
    @SerialName("expected_duration")
    var expectedDuration: Long? = null,
    @Serializable(with = BroadcastStatusSerializer::class)
    var status: BFBroadcastEnums.Status,
    @SerialName("hidden")
    var isHidden: Boolean,
    @SerialName(value="embed_code")
    var embedCode: String,
    @SerialName("region_blocking")
    var isRegionBlocking: Boolean,
    @SerialName("domain_blocking")
    var isDomainBlocking: Boolean,
    @SerialName("shared_sites")
    var sharedSites: List<String>,
    @SerialName("download_url")
    var downloadUrl: String? = null,
    @SerialName("shared")
    var isShared: Boolean,
    @SerialName("date")
    var dateStr: String, // yyyy-MM-dd'T'HH:mm:ss
    @SerialName("require_login")
    var requireLogin: BFRequireLogin? = null,
    @SerialName("timezone")
    var timezone: String?,
    @SerialName("large_image")
    @Serializable(with = URLSerializer::class)
    var largeImage: URL?,
    @SerialName("medium_image")
    @Serializable(with = URLSerializer::class)
    var mediumImage: URL?,
    @SerialName("small_image")
    @Serializable(with = URLSerializer::class)
    var smallImage: URL?,
    var domain: String? = null
) : BFSerializable
{
    companion object {
        // A new formatter on each read, since SimpleDateFormat is not thread-safe.
        private val formatter: SimpleDateFormat
            get() = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss", Locale.US).apply {
                // dateStr has no zone offset, so it is read as UTC; the timezone field plays no
                // part in parsing.
                timeZone = TimeZone.getTimeZone("UTC")
            }
        /**
         * Group 2 captures the address without its scheme, and the lazy quantifier stops at the
         * first closing quote.
         */
        private val _embedSrcRegex: Pattern = Pattern.compile("src=\"(http://|https://|//)(\\S*?)\"")
    }

    val date: Date
        // Throws when dateStr does not match the pattern; because parsing starts at the beginning
        // of the string, trailing text after the seconds is not rejected.
        @Throws(ParseException::class)
        get() {
            return formatter.parse(dateStr)
        }

    val embedSrcUrl: String?
        get() {
            var srcUrl: String? = null

            val matcher: Matcher = _embedSrcRegex.matcher(embedCode)

            if (matcher.find()) srcUrl = matcher.group(2)

            return srcUrl
        }


    // Wire values "no", "login" and "ppv" map to these constants.
    @Serializable
    enum class BFRequireLogin {
        @SerialName("no") No,
        @SerialName("login") Login,
        @SerialName("ppv") PPV
    }

    override fun toJsonString(): String {
        val json = BFSerializable.serializer
        // The serializer is looked up by type in the shared serializer's module, so its Json
        // settings apply.
        return json.encodeToString(json.serializersModule.serializer(typeOf<BFBroadcast>()), this)
    }
}

/**
 * Throws if domain is null, and a missing requireLogin is treated as PPV. largeImage fills both
 * image arguments, and the final flag is true only for Streaming or Upcoming.
 */
fun BFBroadcast.toBroadcastInfo() = BroadcastInfo(
    id,
    title,
    siteTitle,
    domain!!,
    requireLogin ?: BFBroadcast.BFRequireLogin.PPV,
    largeImage.toString(),
    largeImage.toString(),
    isRegionBlocking,
    (status == BFBroadcastEnums.Status.Streaming) || (status == BFBroadcastEnums.Status.Upcoming))
