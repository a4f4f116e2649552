/*
 * Read-only holder of a nullable event and js, plus a required uri.
 */
package com.brivaza.bfsdk.models.vmap

class TrackingEvent(val event: String?, val js: String?, val uri: String) {
}
