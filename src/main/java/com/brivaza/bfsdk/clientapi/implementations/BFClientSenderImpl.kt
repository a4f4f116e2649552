/*
 * Sends OkHttp requests asynchronously and posts each outcome to the caller's Handler, so
 * callbacks run on that handler's thread rather than OkHttp's background thread. send reads the
 * body on the network thread. On the handler thread it then checks, in order, for an empty body,
 * for the HTTP status, for an error object in the JSON and finally runs the caller's decoder.
 * sendReceiveStringBack skips these checks and returns the raw text.
 */
package com.brivaza.bfsdk.clientapi.implementations

import android.os.Handler
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.StatusCode
import com.brivaza.bfsdk.clientapi.interfaces.BFClientSender
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.ErrorResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * One shared OkHttpClient serves every request, and each call is enqueued rather than run on the
 * calling thread.
 */
class BFClientSenderImpl(val httpClient: OkHttpClient) : BFClientSender {
    
    override fun <T> send(
        request: Request,
        callback: Callback<T, APIError>,
        responseDecoder: (String) -> T,
        handler: Handler
    ) {
        BFLog.debug("BFClient", "${request.url}")
        val call = httpClient.newCall(request)
        call.enqueue(
            object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    //Called on background thread
                    handler.post {
                        BFLog.warn("BFClient", e.message)
                        // Connection and timeout failures become HTTP_IO_ERROR. When the exception
                        // has no message, its toString text is used instead.
                        callback.onFailure(
                            APIError(code = BFClient.HTTP_IO_ERROR, message = e.message ?: "$e"))
                    }
                }
                
                @Throws(IOException::class)
                override fun onResponse(call: okhttp3.Call, response: Response) {
                    //Called on background thread
                    response.use {
                        
                        //There was a HTTP response. A connection lost while reading its body is
                        //reported as an IO failure.
                        val raw_json = try { it.body?.string() } catch (e: IOException) { return onFailure(call, e) }
                        //Switch to the handler's thread
                        handler.post {
                            
                            // This check runs before the status check, so an error status with an
                            // empty body, such as a 404 with no content, is reported as CMS_ERROR
                            // rather than 404.
                            if (raw_json.isNullOrEmpty()) {
                                //Error with Response. Invalid or null body
                                callback.onFailure(
                                    APIError(BFClient.CMS_ERROR, "Cannot decode empty or null body"))
                                BFLog.warn(
                                    "BFClient", "Cannot decode empty or null body")
                                return@post
                            } else {
                                
                                // Non-2xx responses are reported from the status code and reason
                                // phrase alone, and their body is never inspected for an error
                                // object.
                                if (response.isSuccessful) {
                                    success(raw_json)
                                } else {
                                    //HTTP error response (not 200 range)
                                    BFLog.warn("BFClient", "code ${response.code}: ${response.message}")
                                    callback.onFailure(APIError(response.code, response.message))
                                }
                            }
                        }
                    }
                }
                
                // The error check comes first because the API can answer 200 with an error
                // payload, and the decoder runs only when that check finds nothing. Any exception
                // in the try block is reported as PARSE_ERROR, including one thrown by the decoder
                // or by callback.onSuccess itself.
                private fun success(body: String) {
                    try {
                        parseError(body)?.let { error ->
                            //Response JSON body can still contain the error but be a 200.
                            callback.onFailure(error)
                        } ?: run {
                            //No Parse error or API error in the response json. Return the Success
                            val parsed = responseDecoder(body)
                            callback.onSuccess(parsed)
                        }
                        
                    } catch (e: Exception) {
                        //Response Parse Error
                        BFLog.error("BFClient", "Response Parse Error from: ${request.url}")
                        BFLog.error("BFClient", "PARSE_ERROR: ${e.message ?: "no error message provided"}")
                        BFLog.error("BFClient", "$e")
                        // localizedMessage is preferred, and the body text goes into the message
                        // only when the exception has none.
                        callback.onFailure(
                            APIError(code = BFClient.PARSE_ERROR, message = e.localizedMessage ?: "Response Parse Error: $body"))
                    }
                }
                
                // Returns null both when the body does not decode as ErrorResponse and when it
                // decodes with no error set, so a normal success payload falls through to the
                // decoder.
                private fun parseError(body: String): APIError? {
                    return try {
                        Json.decodeFromString<ErrorResponse>(body).error
                    } catch (e: java.lang.Exception) {
                        null
                    }
                }
            })
        
    }
    
    /**
     * Unlike send, every HTTP response goes to onSuccess with its raw body, whatever its status. A
     * missing body becomes the literal text "Empty body".
     */
    override fun sendReceiveStringBack(request: Request, callback: Callback<String, APIError>, handler: Handler) {
        val call: Call = httpClient.newCall(request)
        call.enqueue(
            object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    //Called on background thread
                    BFLog.warn("BFClient", e.message)
                    handler.post {
                        // Transport and body-read failures both map to NO_CONNECTION. A null
                        // exception message becomes the text "null" through toString.
                        callback.onFailure(APIError(StatusCode.NO_CONNECTION, e.message.toString()))
                    }
                }
                
                @Throws(IOException::class)
                override fun onResponse(call: okhttp3.Call, response: Response) {
                    //Called on background thread
                    response.use {
                        //There was a response
                        val res = try { it.body?.string() } catch (e: IOException) { return onFailure(call, e) }
                        handler.post {
                            callback.onSuccess(res ?: "Empty body")
                        }
                    }
                }
            }
        )
    }
}
