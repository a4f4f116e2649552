package com.brivaza.bfsdk.viewmodels

/**
 * Records that a row failed to load, with an optional cause.
 */
data class RowFailedToLoad(
    val rowID: Long,
    val error: Throwable?
)
