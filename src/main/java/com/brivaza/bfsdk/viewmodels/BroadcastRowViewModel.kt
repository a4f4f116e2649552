/*
 * Tracks paging state for separately identified rows of broadcasts and fetches each row's next
 * page through the client. A row is registered with addRow, then loadMoreBroadcastsForRow requests
 * its next page and refreshBroadcastForRow restarts from page one. Results go out on the row
 * refresh event, failures on rowFailedToLoadEvent.
 */
package com.brivaza.bfsdk.viewmodels

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.livedata.ActiveMutableLiveData
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.async

class BroadcastRowViewModel(
    private val client: BFClient
) : ViewModel() {

    val rowFailedToLoadEvent = ActiveMutableLiveData<RowFailedToLoad>()
    fun getUpdateRowEvent(): ActiveMutableLiveData<RowRefresh> = rowRefreshEvent
    private val rowRefreshEvent = ActiveMutableLiveData<RowRefresh>()

    /**
     * Looked up by rowID with a linear search; addRow does not reject duplicates, so the first
     * match wins.
     */
    private var rows: ArrayList<RowData> = arrayListOf()

    /**
     * Resets the row's paging state before loading, so the load fetches page 1; an unknown rowID
     * is only logged.
     */
    fun refreshBroadcastForRow(rowID: Long) {
        resetRowData(rowID)
        loadMoreBroadcastsForRow(rowID)
    }

    fun loadMoreBroadcastsForRow(rowID: Long) {
        viewModelScope.async {
            val data = rows.firstOrNull { it.rowID == rowID }
            if (data == null) {
                Log.d("DEV", "Row ID not found")
                return@async
            }

            // The busy flag prevents overlapping requests for one row; the end flag stops paging
            // after the last page.
            if (data.isBusy || data.isEndOfBroadcastPage) return@async

            data.isBusy = true
            // A new or reset row has currentPage 0, so the first request asks for page 1.
            val broadcastRequest = BroadcastRequest.from(data.broadcastSearchParams, data.currentPage + 1)
            data.filter?.filteredTitle?.let { broadcastRequest.title = it }
            data.filter?.filteredAfterDate?.let { broadcastRequest.after = it }
            data.filter?.filteredBeforeDate?.let { broadcastRequest.before = it }
            // A section filter applies only when positive and overrides the request's section IDs
            // with that single ID.
            data.filter?.filteredSectionId?.takeIf { it > 0 }?.let {
                broadcastRequest.sectionIds = arrayListOf(it)
            }

            runCatching {
                getBroadcastsAsync(broadcastRequest)
            }.onSuccess { response ->
                val broadcasts = response.broadcasts
                data.currentPage = response.page
                data.totalPages = response.numPages
                // For example page 3 of 3 ends paging; before any response totalPages is
                // Long.MAX_VALUE, so this stays false.
                data.isEndOfBroadcastPage = data.currentPage >= data.totalPages
                data.isBusy = false

                // Indices continue across pages: with latestIndex 25 and 25 results, items get 25
                // to 49 and latestIndex becomes 50.
                val newIndex = data.latestIndex
                val broadcastIndices = ArrayList(broadcasts.mapIndexed { index, broadcast ->
                    BroadcastIndexHolder(
                        index = (index + newIndex),
                        rowID = rowID,
                        broadcast = broadcast
                    )
                })
                data.latestIndex = broadcastIndices.size + newIndex

                // newIndex tells observers where the new items begin in the row.
                rowRefreshEvent.setValue(RowRefresh(rowID, broadcastIndices, newIndex))
            }.onFailure {
                // currentPage is not advanced, so the next call retries the same page.
                data.isBusy = false
                rowFailedToLoadEvent.setValue(RowFailedToLoad(rowID, it))

                (it as? APIError)?.also { error ->
                    BFLog.error("BroadcastViewModel", error.code.toString() + ": " + error.message)
                }
            }
        }
    }

    fun addRow(id: Long, filter: BroadcastFilterModel?, broadcastSearchParams: BFBroadcastSearch) {
        rows.add(
            RowData(
                rowID = id,
                filter = filter,
                currentPage = 0L,
                totalPages = Long.MAX_VALUE,
                latestIndex = 0L,
                broadcastSearchParams = broadcastSearchParams,
                isEndOfBroadcastPage = false,
                broadcastRecords = arrayListOf()
            )
        )
    }

    /**
     * Takes effect on the next page request; loaded pages stay until the row is refreshed.
     */
    fun updateRowFilter(rowID: Long, filter: BroadcastFilterModel) {
        rows.find {
            it.rowID == rowID
        }?.also {
            it.filter = filter
        }
    }

    fun getRowData(rowID: Long): RowData? {
        return rows.find {
            it.rowID == rowID
        }
    }

    /**
     * Swaps in a fresh RowData that keeps the filter and search parameters but drops paging state;
     * the row moves to the list's end.
     */
    private fun resetRowData(id: Long) {
        rows.find {
            it.rowID == id
        }?.also {
            rows.remove(it)
            rows.add(
                RowData(
                    rowID = id,
                    filter = it.filter,
                    currentPage = 0L,
                    totalPages = Long.MAX_VALUE,
                    latestIndex = 0L,
                    broadcastSearchParams = it.broadcastSearchParams,
                    isEndOfBroadcastPage = false,
                    broadcastRecords = arrayListOf()
                )
            )
        }
    }

    /**
     * Allow for pulling the broadcasts from callback to suspend
     */
    private suspend fun getBroadcastsAsync(broadcastRequest: BroadcastRequest)
            = suspendCoroutine { cont: Continuation<BroadcastResponse> ->
        (object : Callback<BroadcastResponse, APIError> {
            override fun onSuccess(result: BroadcastResponse) {
                cont.resume(result)
            }

            // Resuming with the exception rethrows it in loadMoreBroadcastsForRow, where
            // runCatching turns it into a failure event.
            override fun onFailure(t: APIError) {
                cont.resumeWithException(t)
            }
        }).also { callback ->
            client.fetchBroadcasts(broadcastRequest, callback)
        }
    }

    companion object {
        const val BroadcastsPerPage: Long = 25L
    }
}
