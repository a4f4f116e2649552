/*
 * Provides geo checks and device location lookups over HTTP. fetchGeoStatus posts either the
 * caller's location or a forced-failure marker to the GeoCheck endpoint for a broadcast, and the
 * shared sender decodes a GeoCheckResponse for the callback. geolocationLookup turns Wi-Fi access
 * points, cell towers and carrier data into a request to the Google geolocation service and awaits
 * fetchGeoLocation. fetchGeoLocation runs that call on the injected OkHttpClient, parses the reply
 * on the main thread and labels the fix as IP or triangulation using the BFTriangulation cut-offs.
 * baseUrl is a function read on each call, so a changed base URL applies to later requests.
 */
package com.brivaza.bfsdk.clientapi.implementations

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_GSM
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import com.brivaza.bfsdk.access.geo.GeoCheckResponse
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.getBaseUrl
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientGeo
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.request.ForceGeoLocationFail
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.location.BFTriangulation
import com.brivaza.bfsdk.location.BaseStation
import com.brivaza.bfsdk.location.RequestBody
import com.brivaza.bfsdk.location.abstract_.Locator
import com.brivaza.bfsdk.models.enums.BFEndPoints
import com.brivaza.bfsdk.models.enums.HTTPHeader
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.coroutines.isActive
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * httpClient serves only the location lookup, while geo checks go through sender, which also
 * decodes responses and reports errors.
 */
class BFClientGeoImpl(
  val httpClient: OkHttpClient,
  val sender: BFClientSender,
  val baseUrl: () -> String,
  val currentDomain: () -> String,
) : BFClientGeo {

  override fun fetchGeoStatus(
    broadcastID: Long,
    location: Locator.Info?,
    callback: Callback<GeoCheckResponse, APIError>,
    inDomain: String?,
  ) {
    // The host comes from getBaseUrl, given inDomain and the value baseUrl() returns at this
    // moment.
    val baseUrl = getBaseUrl(inDomain, this.baseUrl())
    val geoCheck = BFEndPoints.GeoCheck(broadcastID)
    val request =
      if (location != null) {
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())
        // addPathSegments splits on slashes, so a multi-part GeoCheck path is appended as separate
        // segments.
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments(geoCheck.path())
        val builder =
          Request.Builder()
            .post(BFSerializable.serializer.encodeToString<Locator.Info>(location).toRequestBody())
            .url(url.build())
        for ((key, value) in headers) {
          builder.addHeader(key, value)
        }
        builder.build()
      } else {
        // Without a location, a ForceGeoLocationFail body is posted to the same endpoint in place
        // of coordinates, so a check is still sent for this broadcast.
        val fail = ForceGeoLocationFail("Forcing Geo Fail")
        val headers = mapOf(HTTPHeader.ContentType("application/json").header())
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments(geoCheck.path())
        val builder =
          Request.Builder()
            .post(BFSerializable.serializer.encodeToString(fail).toRequestBody())
            .url(url.build())
        for ((key, value) in headers) {
          builder.addHeader(key, value)
        }
        builder.build()
      }

    // The two branches differ only in the body; the sender calls this lambda with the response
    // text to produce the GeoCheckResponse.
    sender.send(request, callback, { BFSerializable.serializer.decodeFromString<GeoCheckResponse>(it) })
  }

  /**
   * Suspends until the enqueued call ends, then resumes with a Locator.Info or null. Network
   * errors, unreadable bodies and malformed JSON all yield null rather than an exception, and the
   * continuation is always resumed from the main thread.
   */
  override suspend fun fetchGeoLocation(
    request: Request,
    allowIP: Boolean,
    context: Context,
  ): Locator.Info? {
    // Each callback path resumes the continuation at most once. Once the coroutine is no longer
    // active, its cancellation has already resumed it, so nothing more is resumed.
    return suspendCancellableCoroutine { continuation ->
      httpClient.newCall(request).enqueue(object : okhttp3.Callback {
        // There is one handler per call, bound to the main looper; both callbacks post through it,
        // so parsing and resumption happen on the main thread.
        var mainHandler = Handler(Looper.getMainLooper())

        override fun onFailure(call: Call, e: IOException) {
          mainHandler.post(
            object : Runnable {
              override fun run() {
                // Check coroutine has not been cancelled
                if (!continuation.context.isActive) return
                // Resume coroutine without a location
                continuation.resume(null)
              }
            }
          )
        }

        override fun onResponse(call: Call, response: Response) {
          response.use {
            // The body is read here on the OkHttp callback thread, before use closes the response.
            // Only the string is carried over to the main thread. A connection lost while reading
            // it ends the lookup as a failed request does.
            val bodyResp = try { it.body!!.string() } catch (e: IOException) { return onFailure(call, e) }

            mainHandler.post(
              object : Runnable {
                override fun run() {
                  try {
                    // Check coroutine has not been cancelled
                    if (!continuation.context.isActive) return

                    // Expects a top-level location object with lat and lng and a top-level
                    // accuracy number; a missing key throws JSONException, which is caught below.
                    val json = JSONObject(bodyResp)
                    val location = json.getJSONObject("location")
                    // With allowIP set and accuracy above
                    // TRIANGULATION_TO_IP_CUT_OFF_DISTANCE_IN_METERS, the fix is labelled IP and
                    // returned whatever its accuracy. At or below that value, or whenever allowIP
                    // is false, it is labelled Triangulation and must pass the accuracy cut-off
                    // below.
                    val source =
                      if (allowIP) {
                        if (json.getDouble("accuracy") > BFTriangulation.TRIANGULATION_TO_IP_CUT_OFF_DISTANCE_IN_METERS) {
                          Locator.Source.IP
                        } else {
                          Locator.Source.Triangulation
                        }
                      } else {
                        Locator.Source.Triangulation
                      }

                    val info =
                      Locator.Info.InfoBuilder()
                        .withLatitude(location.getDouble("lat"))
                        .withLongitude(location.getDouble("lng"))
                        .withSource(source)
                        .build()

                    // A triangulated result beyond the accuracy cut-off yields no location.
                    if (source == Locator.Source.Triangulation &&
                      json.getDouble("accuracy") > BFTriangulation.TRIANGULATION_ACCURACY_CUT_OFF_DISTANCE_IN_METERS
                    ) {
                      continuation.resume(null)
                    } else {
                      continuation.resume(info)
                    }

                  } catch (ex: Exception) {
                    // Check coroutine has not been cancelled
                    if (!continuation.context.isActive) return
                    // A parse failure ends the lookup with no location instead of propagating to
                    // the suspended caller.
                    continuation.resume(null)
                  }
                }
              }
            )
          }
        }
      })
    }
  }

  /**
   * Builds a request to Google's geolocation endpoint and delegates to fetchGeoLocation. Null
   * operator strings become empty, which createRequestBody treats as having no country or network
   * code.
   */
  override suspend fun geolocationLookup(
    context: Context,
    apiKey: String,
    allowIP: Boolean,
    networkOperator: String?,
    networkOperatorName: String?,
    wifis: List<com.brivaza.bfsdk.location.WifiAccessPoint>,
    cells: List<BaseStation>,
  ): Locator.Info? {
    BFLog.debug("LOCATION", "Performing GeoLocation lookup")

    // EARLY EXIT ----------------- EARLY EXIT ------------------ EARLY EXIT --------------
    // Without Wifi or cell data and with IP lookup disallowed, no request is made.
    if (wifis.isEmpty() && cells.isEmpty() && !allowIP) {
      BFLog.debug("LOCATION", "No Wifi or cell available. VMAP does NOT allow IP look up. Early exit!")
      return null
    }
    // EARLY EXIT ----------------- EARLY EXIT ------------------ EARLY EXIT --------------

    val requestBody =
      createRequestBody(
        allowIP = allowIP,
        networkOperator = networkOperator ?: "",
        networkOperatorName = networkOperatorName ?: "",
        wifiResults = wifis,
        cells = cells,
      )
    val contentType = HTTPHeader.ContentType("application/json").header()

    // The body is encoded with the default Json instance, not BFSerializable.serializer, so its
    // settings apply to RequestBody.
    val jsonBody = Json.encodeToString(requestBody).toRequestBody()
    val request =
      Request.Builder()
        .url("https://www.googleapis.com/geolocation/v1/geolocate?key=$apiKey".toHttpUrl())
        .post(jsonBody)
        .addHeader(contentType.first, contentType.second)
        .build()

    // The body is encoded a second time, only for the debug log.
    BFLog.debug("LOCATION", "geolocationLookup BODY: ${Json.encodeToString(requestBody)}")

    return fetchGeoLocation(request, allowIP, context)
  }

  private fun createRequestBody(
    allowIP: Boolean,
    networkOperator: String,
    networkOperatorName: String,
    wifiResults: List<com.brivaza.bfsdk.location.WifiAccessPoint>,
    cells: List<BaseStation>,
  ): RequestBody {
    // The radio type comes from the first cell only; with no cells, networkType is -1, which
    // matches no case and leaves radioType null.
    val networkType = cells.firstOrNull()?.networkType ?: -1

    var mobileCountryCode: Int? = null
    var mobileNetworkCode: Int? = null

    // The first three characters are read as the country code and the rest as the network code, so
    // "310260" gives 310 and 260.
    if (networkOperator.isNotEmpty()) {
      mobileCountryCode = networkOperator.substring(0, 3).toInt()
      mobileNetworkCode = networkOperator.substring(3).toInt()
    }

    // A code that parses to zero is treated as unknown and sent as null.
    if (mobileCountryCode == 0) mobileCountryCode = null
    if (mobileNetworkCode == 0) mobileNetworkCode = null

    // Maps Android TelephonyManager network type constants to the radio type names in the request.
    // UMTS is sent as wcdma, and every other type sends null.
    val radioType =
      when (networkType) {
        NETWORK_TYPE_LTE -> {
          "lte"
        }

        NETWORK_TYPE_GSM -> {
          "gsm"
        }

        NETWORK_TYPE_CDMA -> {
          "cdma"
        }

        NETWORK_TYPE_UMTS -> {
          "wcdma"
        }

        else -> {
          null
        }
      }

    // The Wi-Fi and cell lists are passed as given, even when empty, and considerIp carries
    // allowIP into the request.
    return RequestBody(
      homeMobileCountryCode = mobileCountryCode,
      homeMobileNetworkCode = mobileNetworkCode,
      radioType = radioType,
      carrier = networkOperatorName,
      considerIp = allowIP,
      cellTowers = cells,
      wifiAccessPoints = wifiResults,
    )
  }
}
