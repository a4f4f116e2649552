/*
 * Callback registered through Logger.addLogMessageListener; receives a message and its priority
 * string.
 */
package com.elritec.jarvis.logging.sumo

interface LogMessageListener {
    fun onLogMessageReceived(message: String, priority: String)
}
