/*
 * Lets JavaScript clear every cookie held by React Native's forwarding cookie handler through a
 * promise.
 */
package com.elritec.jarvis.networking

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.network.ForwardingCookieHandler

class CookieManagerBridgeModule (
	context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {

	private val cookieHandler: ForwardingCookieHandler = ForwardingCookieHandler(context)

	override fun getName(): String {
		return "CookieManagerBridgeModule"
	}

	@ReactMethod
	fun clearAll(promise: Promise) {
		// The promise resolves with true only inside the completion callback, so JavaScript waits
		// until clearing has finished.
		cookieHandler.clearCookies {
			promise.resolve(true)
		}
	}
}
