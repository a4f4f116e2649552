package com.elritec.jarvis.logging.sumo

/**
 * Marker for enums naming the function of a usage log.
 */
interface Function
