/*
 * Tests the cookie and certificate bridge modules. The @After step resets the process-wide client
 * factory and client builder that trustCertificates may replace, so no test inherits another's
 * trust.
 */
package com.elritec.jarvis.networking

import android.webkit.CookieManager
import com.elritec.JsHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    private val bridge = JsHost.context()

    @After
    fun platformClients() {
        OkHttpClientProvider.setOkHttpClientFactory(null)
        NetworkingModule.setCustomClientBuilder(null)
    }

    @Test
    fun clearAllClearsTheCookiesAndResolves() {
        // A cookie is set first so clearAll has something to remove.
        val cookies = CookieManager.getInstance().apply { setCookie("http://127.0.0.1:8080/", "session=1") }
        assertEquals(true, JsHost.await { JsHost.module<CookieManagerBridgeModule>(bridge).clearAll(it) })
        assertNull(cookies.getCookie("http://127.0.0.1:8080/"))
    }

    @Test
    fun trustCertificatesMakesReactNativesClientTrustTheGivenCaBesidesThePlatformOnes() {
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val pem = File.createTempFile("cert", ".pem").apply { writeText(ca.certificatePem()) }
        val server = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").signedBy(ca).build()
        val socket = HandshakeCertificates.Builder().heldCertificate(server).build().sslContext().serverSocketFactory
            .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Serves one connection: reads the request once, then answers a fixed 200 with body ok and
        // closes.
        thread { socket.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".toByteArray()) } }

        JsHost.module<PinningManagerBridgeModule>(bridge).trustCertificates(JavaOnlyArray.of(pem.toURI().toURL().toString()))
        val client = OkHttpClientProvider.createClient(JsHost.app)
        // The handshake only passes if the client trusts the CA from the PEM file.
        assertEquals("ok", client.newCall(Request.Builder().url("https://127.0.0.1:${socket.localPort}/").build()).execute().body!!.string())
        // More than one accepted issuer shows that the platform CAs are kept beside the given one.
        assertTrue(client.x509TrustManager!!.acceptedIssuers.size > 1)
    }
}
