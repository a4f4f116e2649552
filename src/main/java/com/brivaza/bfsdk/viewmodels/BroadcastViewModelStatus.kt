/*
 * States that BroadcastViewModel publishes. Objects are single shared instances; FetchedBroadcasts
 * carries the loaded list, and Error carries a code and a message, with -1 for errors that are not
 * API errors.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.BFBroadcast

internal sealed class BroadcastViewModelStatus {
    object FetchingBroadcasts : BroadcastViewModelStatus()
    object FinishedPagination : BroadcastViewModelStatus()
    object FinishedLastLoad : BroadcastViewModelStatus()
    object Refreshing : BroadcastViewModelStatus()
    class FetchedBroadcasts(val broadcasts: ArrayList<BFBroadcast>): BroadcastViewModelStatus()
    class Error(val code: Int, val message: String): BroadcastViewModelStatus()
}
