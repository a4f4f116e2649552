/*
 * Messages a row view model posts: a loaded page for a row starting at fromIndex, or a failed
 * load.
 */
package com.brivaza.bfsdk.viewmodels

sealed class VideoSourceScheduleRowViewModelUpdate
{
    data class VSSRowUpdate(val rowID: Long, val videoSourceSchedules: ArrayList<VideoSourceScheduleIndexHolder>, val fromIndex: Int): VideoSourceScheduleRowViewModelUpdate()
    data class VSSRowFailedToLoad(val rowID: Long): VideoSourceScheduleRowViewModelUpdate()
}
