/*
 * Holds preview size, frame rate, metadata and URL; the URL-only constructor zeroes the rest.
 */
package com.brivaza.bfsdk.models.vmap

class PreviewSet(val width: Int, val height: Int, val fps: Double, val meta: String, val url: String? = null) {
    constructor(url: String?) : this(0,0,0.0,"", url)
}
