package com.brivaza.bfsdk.viewmodels

/**
 * Carries new broadcasts for one row, starting at a given index.
 */
data class RowRefresh(
    val rowID: Long,
    val broadcasts: ArrayList<BroadcastIndexHolder>,
    val fromIndex: Long
)
