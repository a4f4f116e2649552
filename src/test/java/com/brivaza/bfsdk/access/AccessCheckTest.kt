package com.brivaza.bfsdk.access

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.media3.common.C
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.StandIn.await
import com.brivaza.bfsdk.StandIn.until
import com.brivaza.bfsdk.access.authentication.BroadcastAuthenticationType
import com.brivaza.bfsdk.access.authentication.BroadcastPresentation
import com.brivaza.bfsdk.access.authentication.BroadcastTokenAuthentication
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.access.concurrency.BroadcastConcurrencyCheck
import com.brivaza.bfsdk.access.geo.BroadcastGeoBlockChecker
import com.brivaza.bfsdk.access.geo.GeoBlockCheckSuccess
import com.brivaza.bfsdk.access.geo.IGeoChecker
import com.brivaza.bfsdk.access.login.UserLoginChecker
import com.brivaza.bfsdk.adapters.XML
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.location.BFNativeReceiver
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.api.toBroadcastInfo
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.listeners.PlayerEventListener
import com.brivaza.bfsdk.player.ui.OverlayData
import com.brivaza.bfsdk.service.SERVICE_CONNECTION_BINDING_ACTION
import com.brivaza.bfsdk.service.VCloudPlayerService
import com.brivaza.bfsdk.settle
import com.brivaza.bfsdk.vmapXml
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** S5: the player service checks access to the stand-in's broadcasts: login, geo (device location, server check), authentication, concurrency. */
@RunWith(RobolectricTestRunner::class)
class AccessCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * StandIn.client() starts the local server when nothing answers on its port, so this field
     * initializer brings the server up before any test body runs.
     */
    private val client = StandIn.client()
    private val alerts = mutableListOf<BFAlertCode>()
    /**
     * Created here and destroyed in destroyService after each test, so no service outlives its
     * test.
     */
    private val controller = Robolectric.buildService(VCloudPlayerService::class.java).create()
    /**
     * Binding with SERVICE_CONNECTION_BINDING_ACTION must return a LocalBinder; any other binder
     * makes this cast throw.
     */
    private val service = (controller.get().onBind(Intent(SERVICE_CONNECTION_BINDING_ACTION)) as VCloudPlayerService.LocalBinder).apply {
        addPlayerEventListener(object : PlayerEventListener {
            override fun postValue(forId: Int, value: Boolean) {}
            // Only alerts are kept; checksGrantOrRefuseInTurn compares the whole list at its end,
            // so every alert posted during a test counts.
            override fun postAlert(alert: BFAlertCode) { alerts += alert }
            override fun postOverlayData(overlayData: OverlayData?) {}
        })
    }

    @After
    fun destroyService() { controller.destroy() }

    /**
     * single() throws unless exactly one broadcast comes back for the id, and a failed request
     * throws through getOrThrow.
     */
    private fun broadcast(id: Long) =
        await<BroadcastResponse> { client.fetchBroadcasts(BroadcastRequest(id = id, page = 1), it) }.getOrThrow().broadcasts.single().toBroadcastInfo()

    /** As the app's checkBroadcastAccess runs it: "granted", or the error access was refused with. */
    private fun check(broadcast: BroadcastInfo, user: UserAuthenticationInfo? = null): Any {
        // Stays null until one of the listener callbacks runs; until() keeps idling the main
        // looper for up to 15 s and errors if neither answers.
        var outcome: Any? = null
        service.checkUserAccess(broadcast, "signing-key", user, object : AccessCheckListener {
            override fun onAccessSuccessful(player: BFPlayer?) { outcome = "granted" }
            override fun onAccessFailed(accessError: BroadcastAccessError) { outcome = accessError }
        })
        return until { outcome }
    }

    /**
     * Tests set and simulate fixes on the shadow of this manager.
     */
    private val locations = context.getSystemService(LocationManager::class.java)

    /**
     * GPS is the default provider; the network provider is passed where GPS is switched off. The
     * fix time is the current wall-clock time.
     */
    private fun fix(latitude: Double, longitude: Double, provider: String = LocationManager.GPS_PROVIDER) =
        Location(provider).also { it.latitude = latitude; it.longitude = longitude; it.time = System.currentTimeMillis() }

    /** The device's last fix, as location services report it. */
    private fun deviceAt(latitude: Double, longitude: Double) {
        // The reset comes first, so the next check reads the fix set below rather than a location
        // Locator kept from an earlier step.
        Locator.resetCachedLocations()
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude))
    }

    @Test
    fun checksGrantOrRefuseInTurn() {
        // Granted before any check, so the device location can be read in the geo steps.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Broadcast 101 needs nothing: granted with no user given.
        assertEquals("granted", check(broadcast(101))) // free
        // Broadcast 102 needs login, and with no user it is refused with the domain in the error.
        // This refusal also posts userCurrentlyNotLoggedIn, the first entry of the final alert
        // list.
        assertEquals(BroadcastAccessError.PresentLogin(StandIn.DOMAIN), check(broadcast(102))) // login-only, nobody signed in

        val regional = broadcast(105) // only for the United States
        // 51.5, -0.13 lies outside the United States, so the server refuses with its own message,
        // and geoBlockIsInGeoBlockedRegion is posted.
        deviceAt(51.5, -0.13)
        assertEquals(BroadcastAccessError.PresentAlertWithCustomMessage(BFAlertCode.geoBlockIsInGeoBlockedRegion,
            "This game is only available in the United States."), check(regional))
        // 40.7, -74.0 lies inside the United States; after the cache reset in deviceAt, the same
        // broadcast is granted.
        deviceAt(40.7, -74.0)
        assertEquals("granted", check(regional))

        // signed in, with the token as the app hands it over: authenticated, then one viewer allowed by concurrency
        val token = StandIn.signInDevice(client).token
        // signInDevice creates a fresh user through the device-code flow. Its token, handed over
        // as an access token, turns the login refusal for 102 into a grant.
        assertEquals("granted", check(broadcast(102), UserAuthenticationInfo(token, BroadcastAuthenticationType.Auth0AccessToken)))

        // An empty domain is refused before any server call, with broadcastDomainInvalid as a
        // plain PresentAlert.
        assertEquals(BroadcastAccessError.PresentAlert(BFAlertCode.broadcastDomainInvalid), check(broadcast(101).copy(domain = "")))
        // Exactly two alerts were posted in this order: the two grants after sign-in and the
        // domain refusal posted none.
        assertEquals(listOf(BFAlertCode.userCurrentlyNotLoggedIn, BFAlertCode.geoBlockIsInGeoBlockedRegion), alerts)
    }

    @Test
    fun aRegionalBroadcastGrantedStartsWithTheSignedLocationOnItsContentUri() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(40.7, -74.0)
        // Granted with the device at 40.7, -74.0, the location the broadcast started below
        // carries.
        assertEquals("granted", check(broadcast(105)))

        // C.TIME_UNSET is the media3 constant for no time given.
        service.startBroadcast(null, C.TIME_UNSET)

        // The media item is set on the main looper after the start, so until() polls for its URI.
        val uri = until { controller.get().playerManager.currentPlayer.currentMediaItem?.localConfiguration?.uri }
        // With its query removed, the URI must be broadcast 105's HLS playlist on the local
        // server.
        assertEquals("http://127.0.0.1:8080/media/105/index.m3u8", uri.buildUpon().clearQuery().toString())
        // The granted location travels as text query parameters: 40.7 becomes "40.7" and -74.0
        // becomes "-74.0".
        assertEquals(listOf("40.7", "-74.0"), listOf("latitude", "longitude").map { uri.getQueryParameter(it) })
        // A signature parameter must be present and non-empty; its value is not compared.
        assertTrue(uri.getQueryParameter("signature")!!.isNotEmpty())
    }

    @Test
    fun aCheckStoppedWhileTheDeviceIsLocatedReportsNothing() {
        val free = broadcast(101)
        // The VMAP is fetched directly because the view model here is built by hand, not through
        // the service.
        val vmap = await<VMAP> { client.fetchVMAP(101, it) }.getOrThrow()
        // This geo checker suspends until it is cancelled, so the access check stays at the
        // location step.
        val locating = object : IGeoChecker {
            override var location: Locator.Info? = null
            override suspend fun getBroadcastGeoBlockedStatus(vmap: VMAP): GeoBlockCheckSuccess = awaitCancellation()
        }
        val api = client.internalClient
        // The same checks the service chains, built with no user, the internal client for
        // authentication and concurrency, and the stuck geo checker.
        val checks = BroadcastAccessViewModel(free, null, UserLoginChecker(null), BroadcastTokenAuthentication(api, StandIn.DOMAIN, free),
            locating, BroadcastConcurrencyCheck(api, "phone"), vmap)
        var outcome: Any? = null
        checks.checkBroadcastAccessStatus(context, object : Callback<BroadcastPresentation, BroadcastAccessError> {
            override fun onSuccess(result: BroadcastPresentation) { outcome = result }
            override fun onFailure(t: BroadcastAccessError) { outcome = t }
        })
        // The first settle lets the check start and reach the suspended geo step.
        settle()
        // Stopping must cancel the suspended step; the second settle gives any late callback the
        // chance to run.
        checks.stop()
        settle()
        // Neither callback fired, so a stopped check reports nothing.
        assertNull(outcome)
    }

    @Test
    fun theDeviceIsLocatedThroughWhatItCanUse() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // a fix arriving after the lookup timed out is dropped
        var found: Any? = "waiting"
        // UNDISPATCHED runs the coroutine at once up to its first suspension, so the lookup has
        // begun before the clock is moved.
        val lookup = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) {
            // awaitCancellation keeps the coroutine open after the result is stored, until
            // lookup.cancel() below.
            found = BFNativeReceiver(locations).getNativeLocation(context); awaitCancellation()
        }
        // Ten seconds of looper time pass with no fix, and the lookup has returned null by then.
        settle(10)
        assertNull(found)
        shadowOf(locations).simulateLocation(fix(51.5, -0.13))
        settle()
        lookup.cancel()

        // gps switched off: the fix of a provider still on
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With GPS off and the cache reset, only the network-provider fix at 40.7, -74.0 is
        // available, and broadcast 105 is granted from it.
        Locator.resetCachedLocations()
        shadowOf(locations).simulateLocation(fix(40.7, -74.0, LocationManager.NETWORK_PROVIDER))
        assertEquals("granted", check(broadcast(105)))

        // a VMAP allowing IP lookup alone, on a locator that can't triangulate
        val ipOnly = VMAP.fromXML(XML.deserialize(vmapXml("Streaming").replace("<Content ",
            "<Content geoblocked=\"true\" usePaidGeoLocation=\"true\" allowIpLookup=\"true\" ")))
        // Only usePaidLocation with allowIP true and useTriangulation false yields a fix, sourced
        // from IP. Every other locator call yields nothing.
        val byIp = object : Locator {
            override fun supportsTriangulation() = false
            override suspend fun usePaidLocation(context: Context?, apiKey: String?, allowIP: Boolean, useTriangulation: Boolean) =
                Locator.Info.InfoBuilder().withLatitude(40.7).withLongitude(-74.0).withSource(Locator.Source.IP).build().takeIf { allowIP && !useTriangulation }
            override suspend fun useFreeLocation(applicationContext: Context?) = null
            override fun usePaidCoding(sender: BFClientSender, context: Context, uncoded: Locator.Info, apiKey: String, callback: Locator.LocationInfoCallback) {}
        }
        // The checker gets the internal client twice and the sender, with the IP-only locator in
        // place of the device's.
        val geo = BroadcastGeoBlockChecker(context, client.internalClient, client.internalClient, client.sender, byIp, broadcast(105))
        // awaitAsync runs the suspending check on an IO worker while the main looper, where its
        // callbacks land, keeps turning.
        assertTrue(StandIn.awaitAsync { geo.getBroadcastGeoBlockedStatus(ipOnly) } is GeoBlockCheckSuccess.IsNotInGeoBlockedRegion)
    }
}
