package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams

/**
 * Paging state of one video source schedule row in VideoSourceScheduleRowViewModel.
 */
data class VSSRowStatus(
    val rowID: Long,
    val params: VideoSourceScheduleParams,
    var currentPage: Int,
    var totalPages: Int,
    val videoSourceSchedules: ArrayList<VideoSourceScheduleIndexHolder>,
    var isEndOfVideoSourceSchedulePage: Boolean,
    var latestIndex: Int
) {
    var isBusy: Boolean = false
}
