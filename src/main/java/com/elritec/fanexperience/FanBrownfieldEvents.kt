/*
 * Registers an initBraze promise resolver that builds a Braze configuration from the values it is
 * handed, configures Braze with the captured context and answers with a success response. Each
 * returned subscription is kept in a shared list so that destroy can clear them all. Calling setup
 * again before destroy adds one more subscription.
 */
package com.elritec.fanexperience

import android.content.Context
import android.util.Log

import com.braze.Braze
import com.braze.configuration.BrazeConfig
import com.elritec.jarvis.brownfield.BrownfieldReact
import com.elritec.jarvis.brownfield.ResolverSubscription

object FanBrownfieldEvents {
    private const val TAG = "FanBrownfieldEvents"
    private val promiseSubscriptions = mutableListOf<ResolverSubscription>()

    fun setup(context: Context) {
        BrownfieldReact.shared.registerPromiseResolver("initBraze") { data ->
            val apiKey = data["apiKey"] as String
            val endpoint = data["endpoint"] as String
            val fcmSenderId = data["fcmSenderID"] as String
            // Arrives as a Double; toInt below truncates it, so 1800.9 becomes 1800 seconds.
            val sessionTimeoutSeconds = data["sessionTimeoutSeconds"] as Double

            val config = BrazeConfig.Builder().setApiKey(apiKey).setCustomEndpoint(endpoint)
                .setFirebaseCloudMessagingSenderIdKey(fcmSenderId)
                .setIsFirebaseCloudMessagingRegistrationEnabled(true)
                .setHandlePushDeepLinksAutomatically(true)
                .setSessionTimeout(sessionTimeoutSeconds.toInt())
                .build()
            Braze.configure(context, config)

            Log.d(TAG, "Braze configured")

            return@registerPromiseResolver GenericPromiseResponse(success = true)
        }.also { promiseSubscriptions.add(it) }
    }

    fun destroy() {
        promiseSubscriptions.forEach { it.clear() }
        promiseSubscriptions.clear()
    }
}
