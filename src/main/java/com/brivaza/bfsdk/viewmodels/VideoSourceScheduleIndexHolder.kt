/*
 * Pairs a video source schedule with its row id and running position.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.VideoSourceSchedule

data class VideoSourceScheduleIndexHolder(val index: Int, val rowID: Long, val videoSourceSchedule: VideoSourceSchedule)
