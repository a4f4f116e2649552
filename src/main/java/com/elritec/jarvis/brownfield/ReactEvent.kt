package com.elritec.jarvis.brownfield

/**
 * Data object that contains the name of the event, and the event's payload
 * as a JSON string.
 */
data class ReactEvent(val eventKey: String, val json: String? = null)
