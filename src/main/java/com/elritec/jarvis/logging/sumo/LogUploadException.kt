package com.elritec.jarvis.logging.sumo

/**
 * A log file upload got a failing HTTP status.
 */
class LogUploadException(message: String) : Exception(message)
