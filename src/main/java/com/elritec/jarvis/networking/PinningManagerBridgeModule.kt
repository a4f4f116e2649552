package com.elritec.jarvis.networking

import android.net.Uri
import android.util.Log
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import com.facebook.imagepipeline.core.ImagePipelineConfigInterface
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.tls.HandshakeCertificates
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.URL
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * This class interacts with Fresco and OkHttp to intercept network fetches
 * and load user-provided certs in addition to system-trusted ones.
 *
 * It basically just completely hijacks OkHttp and relies on these users not adding additional
 * certificates to their OkHttp clients underneath us.
 */
class PinningManagerBridgeModule (
		context: ReactApplicationContext
): ReactContextBaseJavaModule(context) {
	/**
	 * Starts with platform certificates only. Each trustCertificates call replaces this whole set
	 * and never adds to it.
	 */
	private var handshakeCertificates: HandshakeCertificates = defaultHandshakeCertificates()

	override fun getName(): String {
		return "PinningManagerBridgeModule"
	}

	@ReactMethod
	fun trustCertificates(certs: ReadableArray) {
		// Reset first, so an empty list goes back to platform-only trust instead of keeping
		// earlier custom certs.
		handshakeCertificates = defaultHandshakeCertificates()

		if (certs.size() > 0) {
			val factory = CertificateFactory.getInstance("X.509")
			val certificatesBuilder = HandshakeCertificates.Builder()

			certs.toArrayList().forEach {
				Log.d(name, "Loading cert from path $it")

				// Each entry must be a String. Any other element throws ClassCastException.
				val inputStream = getCertInputStream(it as String)
				val inputBuffer = BufferedInputStream(inputStream)
				val cert: X509Certificate = factory.generateCertificate(inputBuffer) as X509Certificate

				inputBuffer.close()
				certificatesBuilder.addTrustedCertificate(cert)

				Log.d(name, "Cert loaded")
			}

			// Custom certificates are trusted in addition to the system ones, not instead of them.
			handshakeCertificates = certificatesBuilder.addPlatformTrustedCertificates().build()
		}

		// Hooks are installed even when certs is empty, so new clients pick up the reset defaults.
		hookIntoNetworkingModule()
	}

	private fun hookIntoNetworkingModule() {
		// Trust the given certificates in OkHttpClients created by..
		// ..RN's networking module
		NetworkingModule.setCustomClientBuilder {
			// These lambdas read handshakeCertificates each time a client is built. A later
			// trustCertificates call only affects clients created after it.
			it.sslSocketFactory(
				handshakeCertificates.sslSocketFactory(),
				handshakeCertificates.trustManager
			)
		}
		OkHttpClientProvider.setOkHttpClientFactory {
			OkHttpClientProvider.createClientBuilder()
				.sslSocketFactory(
					handshakeCertificates.sslSocketFactory(),
					handshakeCertificates.trustManager
				).build()
		}
		// We also need to go in and overwrite Fresco's already-built OkHttpClient
		if (ImagePipelineFactory.hasBeenInitialized()) {
			// Reflects on the private fields mConfig and callFactory. The set below assumes
			// Fresco's network fetcher is an OkHttpNetworkFetcher; otherwise it throws.
			val configField = ImagePipelineFactory::class.java.getDeclaredField("mConfig")
			configField.isAccessible = true

			val config = configField.get(ImagePipelineFactory.getInstance()) as ImagePipelineConfigInterface
			val networkFetcherField = OkHttpNetworkFetcher::class.java.getDeclaredField("callFactory")
			networkFetcherField.isAccessible = true

			// Only the fetcher's call factory is swapped. Everything else in the already-built
			// Fresco config stays as it was.
			networkFetcherField.set(config.networkFetcher, OkHttpClientProvider.createClient())
		}
	}

	/**
	 * The default list of HandshakeCertificates to use if no overriding configuration is provided.
	 * This takes all SSL certificates known by the host system.
	 */
	private fun defaultHandshakeCertificates(): HandshakeCertificates {
		return HandshakeCertificates.Builder()
			.addPlatformTrustedCertificates()
			.build()
	}

	/**
	 * Reads a URL or raw resource name and provides an InputStream of that resource.
	 */
	private fun getCertInputStream(filename: String): InputStream {
		// A name with a scheme that URL rejects or cannot open falls through to the raw resource
		// lookup.
		try {
			// Try to paste this into an URL first. Whenever the URI scheme == null, we assume it's
			// a resource name and not a url (which *should* have a scheme)
			val url = Uri.parse(filename).scheme?.let {
				URL(filename)
			}

			if (url != null) {
				return url.openStream()
			}
		} catch (e: Exception) {
		}

		// Fall back to reading a raw resource of that name
		val resources = reactApplicationContext.resources
		// getIdentifier returns 0 when no raw resource has this name, and openRawResource then
		// throws NotFoundException.
		val identifier = resources.getIdentifier(
			filename, "raw", reactApplicationContext.packageName
		)

		return resources.openRawResource(identifier)
	}
}
