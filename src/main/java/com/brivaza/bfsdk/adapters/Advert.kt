/*
 * Holds one advert's ad tag URL as an immutable value.
 */
package com.brivaza.bfsdk.adapters

data class Advert(
    val adTagUrl: String
)
