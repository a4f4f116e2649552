package com.elritec.jarvis.logging.sumo

/**
 * Marker for enums naming the operation of a usage log.
 */
interface Operation
