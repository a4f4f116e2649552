package com.brivaza.bfsdk

import android.os.Looper
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.TokenUserCodeRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLoginRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.TokenUserCodeResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLoginResponse
import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The vCloud stand-in (stubs/vcloud/server.py) on 127.0.0.1:8080, and BFClient pointed at it. */
object StandIn {
    const val DOMAIN = "127.0.0.1:8080"
    const val BASE = "http://127.0.0.1:8080/"

    private fun answers() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8080), 300) } }.isSuccess

    /** Starts the stand-in when nothing answers on its port, and waits until it does. */
    @Synchronized
    fun ensureRunning() {
        if (answers()) return
        val server = ProcessBuilder("python3", "stubs/vcloud/server.py")
            .redirectErrorStream(true).redirectOutput(File("target/stand-in.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val end = System.currentTimeMillis() + 20_000
        while (!answers()) {
            check(server.isAlive && System.currentTimeMillis() < end) { "stand-in did not start; see target/stand-in.log" }
            Thread.sleep(100)
        }
    }

    /** Built as VCloudPlayerService builds it: BFClient(context), then setDomain(broadcast.domain). */
    fun client(): BFClient {
        ensureRunning()
        return BFClient(context = RuntimeEnvironment.getApplication()).apply { setDomain(DOMAIN) }
    }

    /** Starts [call] and runs the main looper, where BFClient delivers, until the callback answers. */
    fun <T> await(call: (Callback<T, APIError>) -> Unit): Result<T> {
        var answer: Result<T>? = null
        call(object : Callback<T, APIError> {
            override fun onSuccess(result: T) { answer = Result.success(result) }
            override fun onFailure(t: APIError) { answer = Result.failure(t) }
        })
        return until { answer }
    }

    /** Runs the main looper until [read] gives a value. */
    fun <T> until(read: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (read() == null && System.currentTimeMillis() < end) runFor(5)
        return read() ?: error("no answer within 15 s")
    }

    /** Runs the main looper for [millis] of real time, so whatever was sent gets its answer. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs a suspending (…Async) call on a worker while the main looper, where its callback lands, keeps running. */
    fun <T> awaitAsync(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 15_000
        while (!call.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(call.isCompleted) { "no answer within 15 s" }
        return runBlocking { call.await() }
    }

    /** The device [guid] shows a code, a new person enters it on the sign-in page, the device polls for its user. */
    fun signInDevice(client: BFClient, guid: String = UUID.randomUUID().toString()): AppAuthTokenUser {
        val code = await<TokenUserCodeResponse> { client.fetchTokenUserCode(TokenUserCodeRequest(guid), it) }.getOrThrow().code
        signIn(code, "fan-$guid@fans.example")
        return await<TokenUserLoginResponse> { client.loginTokenUser(TokenUserLoginRequest(guid), it) }.getOrThrow().user!!
    }

    /** What a person does on the sign-in page: enter the device's code and their email. */
    fun signIn(code: String, email: String) {
        val form = FormBody.Builder().add("code", code).add("email", email).build()
        OkHttpClient().newCall(Request.Builder().url(BASE + "auth/code").post(form).build()).execute().use {
            check(it.isSuccessful) { "sign-in failed: ${it.code}" }
        }
    }
}
