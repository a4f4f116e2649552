/*
 * Checks a live broadcast's VMAP fetched from the server and a post-roll VMAP built from local
 * XML. Fetching the app config per platform must follow an override only for the TV platform.
 * BFVersion values that differ only by trailing zeros must be one hash key.
 */
package com.brivaza.bfsdk.clientapi

import com.brivaza.bfsdk.BFVersion
import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.StandIn.await
import com.brivaza.bfsdk.adapters.XML
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.enums.BFPlatformType
import com.brivaza.bfsdk.models.general.BFBroadcastEnums.Status
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.vmapXml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S2: a broadcast's VMAP; S3: the app config with its per-platform override. */
@RunWith(RobolectricTestRunner::class)
class VmapAndAppConfigTest {
    private val client = StandIn.client()

    @Test
    fun vmapOfALiveBroadcastCarriesContentStateFileAndAdBreaks() {
        val vmap = await<VMAP> { client.fetchVMAP(101, it, StandIn.DOMAIN) }.getOrThrow()
        assertEquals(101L, vmap.broadcastId)
        assertEquals(Status.Streaming, vmap.broadcastStatus)
        assertTrue(vmap.isContentLive())
        assertEquals("http://127.0.0.1:8080/media/101/index.m3u8", vmap.contentUri)
        assertEquals(StandIn.BASE + "state/101", vmap.stateUrl)
        assertEquals(1, vmap.getPrerolls().size)
        // timeOffset is in milliseconds, so the next mid-roll at 15 minutes reads 900,000.
        assertEquals(15 * 60_000L, vmap.getNextMidroll()?.timeOffset)
        assertEquals(listOf("http://127.0.0.1:8080/media/101/preview.json"), vmap.getPreviewSets().map { it.url })
    }

    @Test
    fun aPostRollBreakIsNeverHandedOutAsAMidRoll() {
        val postRoll = """<AdBreak breakId="p1" timeOffset="00:00:00.00"><Extensions><Extension type="VolarAdBreakExtension">
            <Roll>post-roll</Roll><AdSource weight="1"><VAST>http://ads/post</VAST></AdSource></Extension></Extensions></AdBreak>"""
        // The post-roll break sits at offset zero, where a mid-roll could also be. getNextMidroll
        // must still return null, because the Roll is post-roll.
        assertNull(VMAP.fromXML(XML.deserialize(vmapXml("Archived", type = "vod", extra = postRoll))).getNextMidroll())
    }

    @Test
    fun appConfigFollowsThePlatformOverrideOnlyWhereOneIsSet() {
        val url = StandIn.BASE + "appconfig.json"
        // For AndroidTV the config names a TV override, so the result is the override config, and
        // its appConfigSrcUrl points to it.
        val tv = await<BFAppConfig> { client.fetchAppConfigForPlatform(BFPlatformType.AndroidTV, url, it) }.getOrThrow()
        assertEquals("Stand-in Sports TV", tv.title)
        assertEquals(StandIn.BASE + "appconfig-tv.json", tv.appConfigSrcUrl)

        // AndroidMobile has no override, so the base config comes back with its domain and four
        // layout rows.
        val mobile = await<BFAppConfig> { client.fetchAppConfigForPlatform(BFPlatformType.AndroidMobile, url, it) }.getOrThrow()
        assertEquals("Stand-in Sports", mobile.title)
        assertEquals(StandIn.DOMAIN, mobile.vCloud.domain)
        assertEquals(4, mobile.layout.rows.size)
    }

    @Test
    fun versionsEqualButForTrailingZerosAreOneHashKey() {
        // A HashSet lookup needs equal hash codes as well as equals, so 1.2.0 and 1.2 must hash
        // alike.
        assertTrue(BFVersion("1.2.0") in hashSetOf(BFVersion("1.2")))
    }
}
