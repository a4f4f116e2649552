/*
 * Declares how prepared OkHttp requests are sent, with results passed to the callback through the
 * given Handler, by default one on the main looper, either decoded by responseDecoder or as a
 * String.
 */
package com.brivaza.bfsdk.clientapi.interfaces

import android.os.Handler
import android.os.Looper
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.response.APIError
import okhttp3.Request

interface BFClientSender {
    fun <T> send(request: Request, callback: Callback<T, APIError>, responseDecoder: (String) -> T, handler: Handler = Handler(Looper.getMainLooper()))
    fun sendReceiveStringBack(request: Request, callback: Callback<String, APIError>, handler: Handler = Handler(Looper.getMainLooper()))
}
