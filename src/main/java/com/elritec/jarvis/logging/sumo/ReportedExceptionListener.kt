/*
 * Callback registered through Logger.addReportedExceptionListener; receives a reported Throwable.
 */
package com.elritec.jarvis.logging.sumo

interface ReportedExceptionListener {
    fun onExceptionReported(error: Throwable)
}
