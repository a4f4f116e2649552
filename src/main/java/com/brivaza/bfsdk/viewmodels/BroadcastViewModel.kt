/*
 * Pages through broadcasts for one domain, keeps every page it has loaded in storedBroadcasts, and
 * reports progress through the update LiveData. refreshBroadcasts clears the stored pages and the
 * page counter, sets Refreshing and then calls loadMoreBroadcasts, which builds a BroadcastRequest
 * for the next page and fetches it in viewModelScope. The current status value also acts as a
 * lock: while it is FetchingBroadcasts or Refreshing, new calls return at once. Status writes use
 * setValue, so the public methods must be called on the main thread.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.fetchBroadcastsAsync
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch

import java.util.Date

import kotlinx.coroutines.launch

internal class BroadcastViewModel(
    private val client: BFClientCore,
    private val domain: String
) : ViewModel() {

    private var finishedPagination = false
    private var lastFetchedPage = 0
    private val storedBroadcasts = ArrayList<BFBroadcast>()

    /**
     * Counts only the broadcasts loaded so far, not the server total.
     */
    fun getBroadcastCount() = storedBroadcasts.size

    /**
     * Returns null instead of throwing when the index is out of range, for example -1 or
     * getBroadcastCount().
     */
    fun getBroadcastAt(index: Int) =
        if(index >= 0 && index < storedBroadcasts.size) storedBroadcasts[index]
        else null

    // MARK: - Update User Interface
    private val mutableUpdate = MutableLiveData<BroadcastViewModelStatus>()
    val update : LiveData<BroadcastViewModelStatus> get() = mutableUpdate

    /* Lifecycle */

    fun refreshBroadcasts(filter: BroadcastFilterModel, broadcastSearchParams: BFBroadcastSearch) {

        // Refresh is ignored while a load is running, but it is allowed after FinishedPagination
        // or Error, so it can restart a finished list.
        when(mutableUpdate.value) {
            is BroadcastViewModelStatus.FetchingBroadcasts -> return
            is BroadcastViewModelStatus.Refreshing -> return
            else -> {
                // noop
            }
        }

        storedBroadcasts.clear()
        lastFetchedPage = 0
        finishedPagination = false
        // Refreshing must be set before the call below: loadMoreBroadcasts does not block on it,
        // and the check below keeps it as the status.
        mutableUpdate.value = BroadcastViewModelStatus.Refreshing
        loadMoreBroadcasts(filter, broadcastSearchParams)
    }

    fun loadMoreBroadcasts(filter: BroadcastFilterModel, broadcastSearchParams: BFBroadcastSearch) {
        // After FinishedPagination, calls do nothing until refreshBroadcasts resets the status.
        // After Error they go ahead, asking for the same page again because lastFetchedPage did
        // not change.
        when(mutableUpdate.value) {
            is BroadcastViewModelStatus.FetchingBroadcasts -> return
            is BroadcastViewModelStatus.FinishedPagination -> return
            else -> {
                // noop
            }
        }

        if(mutableUpdate.value !is BroadcastViewModelStatus.Refreshing)
            mutableUpdate.value = BroadcastViewModelStatus.FetchingBroadcasts

        // Asks for the page after the last one loaded, for example page 3 when lastFetchedPage is
        // 2, or page 1 after a refresh.
        val request = BroadcastRequest.from(broadcastSearchParams, lastFetchedPage + 1.toLong())
        request.after = broadcastSearchParams.afterDelta?.let { Date(it) }
        request.before = broadcastSearchParams.beforeDelta?.let { Date(it) }
        if(filter.filteredTitle.isNotEmpty()) request.title = filter.filteredTitle
        if(filter.filteredSectionId > 0) request.sectionIds = arrayListOf(filter.filteredSectionId)
        // The filter's dates are applied after the search deltas, so they win when both are set.
        filter.filteredAfterDate?.let { request.after = it }
        filter.filteredBeforeDate?.let { request.before = it }

        viewModelScope.launch {
            kotlin.runCatching {
                client.fetchBroadcastsAsync(request, domain)
            }.onSuccess { response ->
                lastFetchedPage = response.page.toInt()
                // The end is reached when the returned page reaches numPages, for example page 3 of
                // 3, or page 1 of 0 when nothing matches.
                finishedPagination = response.page >= response.numPages
                // Pages are appended in the order their responses arrive.
                if(response.broadcasts.isNotEmpty()) storedBroadcasts.addAll(response.broadcasts)
                // Passes the live stored list, not a copy, so a later refresh also clears the list
                // the observer holds.
                mutableUpdate.value = BroadcastViewModelStatus.FetchedBroadcasts(storedBroadcasts)
                if(finishedPagination)
                    // A final status always follows, because FetchingBroadcasts would otherwise
                    // keep blocking every later load.
                    mutableUpdate.value = BroadcastViewModelStatus.FinishedPagination
                else
                    mutableUpdate.value = BroadcastViewModelStatus.FinishedLastLoad
            }.onFailure { error ->
                when(error) {
                    is APIError -> mutableUpdate.value = BroadcastViewModelStatus.Error(error.code, error.message)
                    else -> mutableUpdate.value = BroadcastViewModelStatus.Error(-1, "Unknown error")
                }
            }
        }
    }

    /* State */
    fun hasBroadcastsToPresent(): Boolean =
        getBroadcastCount() > 0

    fun isBusy() : Boolean {
        when(mutableUpdate.value) {
            is BroadcastViewModelStatus.Refreshing -> return true
            is BroadcastViewModelStatus.FetchingBroadcasts -> return true
            else -> {
                // noop
            }
        }

        return false
    }

    fun endOfContent() : Boolean =
        finishedPagination
}
