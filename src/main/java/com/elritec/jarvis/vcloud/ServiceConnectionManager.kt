package com.elritec.jarvis.vcloud

import android.content.Context
import com.brivaza.bfsdk.service.BFPlayerServiceConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the player service connections by ID, so the bridge module and the views share them.
 * A connection is bound when created and unbound when removed, with the same context.
 */
object ServiceConnectionManager {
    private val serviceConnections = ConcurrentHashMap<String, BFPlayerServiceConnection>()

    fun getServiceConnection(id: String): BFPlayerServiceConnection? = serviceConnections[id]

    /**
     * Returns the connection already kept under the ID, or binds a new one to the context and
     * keeps it. Binding failures are thrown.
     */
    fun createServiceConnection(id: String, context: Context): BFPlayerServiceConnection {
        serviceConnections[id]?.let { return it }
        val connection = BFPlayerServiceConnection()
        connection.bindToContext(context)
        serviceConnections[id] = connection
        return connection
    }

    /**
     * Drops the connection and unbinds it from the context, which must be the one it was bound to.
     * An unknown ID is ignored.
     */
    fun removeServiceConnection(id: String, context: Context) {
        serviceConnections.remove(id)?.unbindFromContext(context)
    }
}
