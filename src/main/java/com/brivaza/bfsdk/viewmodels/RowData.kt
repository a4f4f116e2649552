package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch

/**
 * Paging state of one broadcast row in BroadcastRowViewModel.
 */
data class RowData(
    val rowID: Long,
    var filter: BroadcastFilterModel?,
    var currentPage: Long,
    var totalPages: Long,
    var latestIndex: Long,
    val broadcastSearchParams: BFBroadcastSearch,
    var isEndOfBroadcastPage: Boolean,
    val broadcastRecords: ArrayList<BroadcastIndexHolder>
) {
    var isBusy: Boolean = false
}
