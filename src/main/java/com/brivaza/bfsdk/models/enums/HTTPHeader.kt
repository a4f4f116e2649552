/*
 * Wraps common HTTP headers as typed values; header() turns each into a name/value pair, a shape
 * that fits the header maps the BFEndPoints builders take.
 */
package com.brivaza.bfsdk.models.enums

sealed class HTTPHeader {

    class  Accept(val value: String) : HTTPHeader()
    class  Authorization(val value: String) : HTTPHeader()
    class  ContentType(val value: String) : HTTPHeader()
    class  BearerAuthorization(val value: String) : HTTPHeader()

    /**
     * Authorization and BearerAuthorization share one header name; only the bearer form adds a
     * prefix, so BearerAuthorization("abc") gives ("Authorization", "Bearer abc") while
     * Authorization("abc") sends abc as is.
     */
    fun header() : Pair<String, String> {
        return  when(this) {
            is Accept -> Pair(
                first = "Accept",
                second = this.value
            )
            is Authorization -> Pair(
                first = "Authorization",
                second = this.value
            )
            is ContentType -> Pair(
                first = "Content-Type",
                second = this.value
            )
            is BearerAuthorization -> Pair(
                first = "Authorization",
                second = "Bearer ${this.value}"
            )
        }
    }
}
