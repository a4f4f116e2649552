/*
 * Asks a service for concurrency status by serializing the ConcurrencyLimits value to JSON with
 * the shared BFSerializable serializer and posting it to the URL the value carries. The sender
 * then delivers either the decoded ConcurrencyResponse or an APIError to the callback.
 */
package com.brivaza.bfsdk.clientapi.implementations

import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientConcurrency
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.ConcurrencyResponse
import com.brivaza.bfsdk.models.api.ConcurrencyLimits
import com.brivaza.bfsdk.models.general.BFSerializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BFClientConcurrencyImpl(
    val sender: BFClientSender
) : BFClientConcurrency {

    override fun fetchConcurrencyStatus(
        limit: ConcurrencyLimits,
        callback: Callback<ConcurrencyResponse, APIError>
    ) {
        // The same limit object supplies both the payload and the target URL, and no content type
        // is attached to this body.
        val requestBody: RequestBody = BFSerializable.serializer.encodeToString(limit).toRequestBody()
        val request = Request.Builder().post(requestBody).url(limit.serviceUrl).build()
        sender.send(request, callback, { BFSerializable.serializer.decodeFromString<ConcurrencyResponse>(it) })
    }
}
