/*
 * Names HTTP status codes as integer constants, so response codes can be compared without bare
 * numbers.
 */
package com.brivaza.bfsdk.clientapi

object StatusCode {
    const val OK = 200
    const val CREATED = 201
    const val ACCEPTED = 202
    const val NO_CONTENT = 204
    const val MOVED_PERMANENTLY = 301
    const val FOUND = 302
    const val NOT_MODIFIED = 304
    const val BAD_REQUEST = 400
    const val UNAUTHORIZED = 401
    const val FORBIDDEN = 403
    const val NOT_FOUND = 404
    const val INTERNAL_SERVER_ERROR = 500
    const val BAD_GATEWAY = 502
    const val SERVICE_UNAVAILABLE = 503
    /**
     * Not an HTTP status: a negative value cannot clash with any real response code.
     */
    const val NO_CONNECTION = -1
}
