/*
 * Checks HudlLoggerBridgeModule from log call to upload. Log calls append lines to one file in the
 * app's logs directory on the logger's own thread, so logFile polls until the line count is
 * reached. The first test uploads to StandIn's endpoint with flushAndUpload and reads back what
 * was stored; the second answers 503 from a local HttpServer, lets an activity stop start the
 * upload, and checks the request headers and that the work stays queued with the file kept.
 */
package com.elritec.jarvis.logging

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.brivaza.bfsdk.StandIn
import com.elritec.JsHost
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HudlLoggerTest {
    /**
     * A getter, so each use looks the directory up in the current test's app.
     */
    private val logs get() = JsHost.app.getDir("logs", Context.MODE_PRIVATE)

    /** Each test has an app of its own, so WorkManager's process-wide instance, made from the one before, is dropped. */
    @Before
    fun noWorkManagerYet() = ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)

    /** The log file once it holds [lines] lines (lines are written on the logger's own thread). */
    private fun logFile(lines: Int): File = StandIn.until { logs.listFiles()!!.singleOrNull()?.takeIf { it.readLines().size == lines } }

    @Test
    fun logsAreWrittenWithTheirAttributesAndFlushUploadsThem() {
        StandIn.ensureRunning()
        val logger = JsHost.module<HudlLoggerBridgeModule>()
        val run = UUID.randomUUID().toString()
        logger.setup(false, StandIn.BASE + "logs/upload", "fan")
        logger.setUserInfo("user-1", "team-2", "coach")
        // The backslashes in folder are expected verbatim in the line, so attribute values are
        // written unescaped.
        logger.logUsage("Video", "Play", JavaOnlyMap.of("run", run, "folder", "C:\\new\\tmp"))
        logger.logError("boom", "load", JavaOnlyMap.of("run", run))
        logger.logInfo("hello", "start", JavaOnlyMap.of("run", run))
        val file = logFile(3)
        val text = file.readText()
        // Destructuring takes the first three lines; an empty entry after a trailing newline is
        // ignored.
        val (usage, error, info) = text.lines()
        val device = "Device=[AppVersion=1.0,DeviceModel=${Build.MODEL},"
        // Usage lines carry Audit=true and begin their attributes with the user set by
        // setUserInfo; info lines carry Audit=false.
        assertTrue(usage, usage.startsWith("ErrorLevel=Info, Audit=true, App=fan, Platform=Android, UserId=user-1, Function=Video, Operation=Play, Attributes=[CreatorUserId=user-1,"))
        assertTrue(usage, usage.contains(device) && usage.contains(",Team=team-2,") && usage.contains("folder=C:\\new\\tmp,run=$run]"))
        assertTrue(error, error.startsWith("ErrorLevel=Error, TimeStamp=") && error.contains("Error=boom, Method=load, Attributes=[") && error.contains(device))
        assertTrue(info, info.startsWith("ErrorLevel=Info, Audit=false, App=fan") && info.contains("Message=hello [run=$run], Attributes=[CreatorUserId=user-1,"))

        assertEquals(true, JsHost.await { logger.flushAndUpload(it) })
        // The file is deleted once the upload has gone through, so its absence means the upload
        // finished.
        StandIn.until { true.takeIf { !file.exists() } }
        val stored = OkHttpClient().newCall(Request.Builder().url(StandIn.BASE + "logs/upload").build()).execute().use { JSONObject(it.body!!.string()) }
            .getJSONArray("uploads").let { all -> (0 until all.length()).map { all.getJSONObject(it).getString("message") } }
        // Matching the run UUID picks this run's upload among any others StandIn holds; its
        // message is the whole file text.
        assertEquals(text, stored.single { run in it })
    }

    @Test
    fun anActivityStopUploadsWithTheAppHeadersAndAnyStatusBut200KeepsTheFileForARetry() {
        val requests = ConcurrentLinkedQueue<Pair<Headers, String>>()
        // Port 0 takes a free port; the handler keeps each request's headers and body and replies
        // 503 with no body (-1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { requests += it.requestHeaders to it.requestBody.reader().readText(); it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        try {
            val logger = JsHost.module<HudlLoggerBridgeModule>()
            logger.setup(true, "http://127.0.0.1:${server.address.port}/logs/upload", "fan")
            logger.logWarn("slow \"start\"", "load", JavaOnlyMap())
            val file = logFile(1)
            // A plain Activity is started and then stopped; the stop is what sends the upload
            // here.
            Robolectric.buildActivity(Activity::class.java).setup().stop()

            val (headers, body) = StandIn.until { requests.peek() }
            assertEquals(file.readText(), JSONObject(body).getString("message"))
            // The User-Agent joins the app name from setup and the app version, the same 1.0 that
            // log lines show as AppVersion.
            assertEquals("fan,1.0", headers.getFirst("User-Agent"))
            assertEquals(listOf(Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL), listOf("hudl-os-version", "hudl-device-make", "hudl-device-model").map { headers.getFirst(it) })
            // Waits until the LogUploader work has run once and left RUNNING; ENQUEUED after that
            // attempt means WorkManager will run it again.
            val work = StandIn.until { WorkManager.getInstance(JsHost.app).getWorkInfosByTag("LogUploader").get().singleOrNull()?.takeIf { it.runAttemptCount == 1 && it.state != WorkInfo.State.RUNNING } }
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            assertTrue(file.exists())
        } finally {
            // Stopped in finally so the port and server thread are freed even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
