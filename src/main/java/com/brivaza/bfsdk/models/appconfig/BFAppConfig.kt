/*
 * Holds an app configuration as serializable data: title, branding, theme colours, links, layouts,
 * labels, extensions and optional per-device overrides. Both override lookups first map the Amazon
 * device check and the build flavor to one of four platform types, then read that platform's field
 * from deviceOverride. getAppConfigOverride turns the chosen URL into an Android Uri, and
 * meetsVersionOverride compares the running version code against the chosen minimum version
 * string.
 */
package com.brivaza.bfsdk.models.appconfig

import com.brivaza.bfsdk.BFVersionFactory
import com.brivaza.bfsdk.models.enums.BFPlatformType
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.serializers.URLSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class BFAppConfig(
    // appconfig data
    var title: String,
    @SerialName("whiteLabeled")
    var isWhiteLabeled: Boolean,
    var allowCasting: Boolean = true,
    var primaryThemeColor: String = "#666666",
    var secondaryThemeColor: String = "#666666",
    var links: ArrayList<BFLink>? = null,
    var vCloud: BFVCloud,
    var layout: BFLayout,
    var siteLayout: BFLayout,
    var labels: BFLabels,
    var siteExtensions: ArrayList<BFSiteExtension>? = arrayListOf(),
    var sectionExtensions: ArrayList<BFSectionExtension>? = arrayListOf(),
    var deviceOverride: BFDeviceOverride? = null,
    @Serializable(URLSerializer::class)
    var authCodeUrl: java.net.URL?,
    var appConfigSrcUrl: String = "appConfigSrcUrl not set",
 ) : BFSerializable {

     /**
      * The flavor test is a case-sensitive substring match, so "tvRelease" counts as TV but
      * "fireTvRelease" counts as mobile.
      */
     private fun getCurrentPlatform(flavor: String) : BFPlatformType {
         var isAmazon = com.brivaza.bfsdk.AmazonQuirks.isAmazonDevice
         var platform = if (isAmazon) {
             if (flavor.contains("tv")) BFPlatformType.AmazonFireTV else BFPlatformType.AmazonFireMobile
         }
         else {
             if (flavor.contains("tv")) BFPlatformType.AndroidTV else BFPlatformType.AndroidMobile
         }
         return platform
     }

     fun getAppConfigOverride(flavor: String) : android.net.Uri?
     {
         // Any other platform type falls to else and yields no override.
         var overrideUrl: java.net.URL? = when (getCurrentPlatform(flavor)) {
             BFPlatformType.AndroidMobile -> deviceOverride?.androidMobile
             BFPlatformType.AndroidTV -> deviceOverride?.androidTV
             BFPlatformType.AmazonFireMobile -> deviceOverride?.amazonFireMobile
             BFPlatformType.AmazonFireTV -> deviceOverride?.amazonFireTV
             else -> null
         }

         // No override for this platform? Do default
         if (overrideUrl == null)
             return null

         // Converts the java.net.URL to an Android Uri through its string form.
         return android.net.Uri.parse(overrideUrl.toString())
     }

     /**
      * Each missing piece returns false rather than failing: an unparsable version code, a null
      * deviceOverride or platform minimum, or an unparsable minimum string.
      */
     fun meetsVersionOverride(versionCode: Int, flavor: String) : Boolean {
         var ourVersion = BFVersionFactory.createBFVersion(versionCode)
         if (ourVersion == null)
             return false

         val versionString = when (getCurrentPlatform(flavor)) {
             BFPlatformType.AndroidMobile -> deviceOverride?.androidMobileMinUnlockedVersion
             BFPlatformType.AndroidTV -> deviceOverride?.androidTVMinUnlockedVersion
             BFPlatformType.AmazonFireMobile -> deviceOverride?.amazonFireMobileMinUnlockedVersion
             BFPlatformType.AmazonFireTV -> deviceOverride?.amazonFireTVMinUnlockedVersion
             else -> null
         }

         if (versionString == null)
             return false

         val minVersion = BFVersionFactory.createBFVersion(versionString)
         if (minVersion == null)
             return false

         // Because the test is >=, a running version equal to the minimum passes.
         return ourVersion >= minVersion
     }

     override fun toJsonString(): String {
         // Encodes with the shared BFSerializable format.
         val serializer = BFSerializable.serializer
         return serializer.encodeToString(this)
     }
}
