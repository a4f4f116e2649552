/*
 * Pages video source schedules for each row, keeping each row's paging state in a VSSRowStatus and
 * pushing results to observers through one LiveData. Rows must be registered with addRow before
 * loading, and load calls for an unknown row id return silently. Each load fetches the next page
 * on viewModelScope and updates the row's page counters. It then posts either a VSSRowUpdate with
 * indexed items or a VSSRowFailedToLoad. A refresh swaps in a fresh status for the row and then
 * loads again.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.fetchVideoSourceSchedulesAsync
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams

import kotlinx.coroutines.launch

class VideoSourceScheduleRowViewModel(val client: BFClientCore): ViewModel()
{
    private val rows                                    = arrayListOf<VSSRowStatus>()
    private val mutableUpdate                           = MutableLiveData<VideoSourceScheduleRowViewModelUpdate>()

    fun getUpdate():LiveData<VideoSourceScheduleRowViewModelUpdate> = mutableUpdate

    fun refreshVideoSourceScheduleForRow(rowID: Long)
    {
        resetRowData(rowID)
        loadMoreVideoSourceSchedulesForRow(rowID)
    }

    fun loadMoreVideoSourceSchedulesForRow(rowID: Long)
    {
        val rowData = rows.firstOrNull { it.rowID == rowID } ?: return

        // isBusy stops two fetches for one row from overlapping, and once the last page is reached
        // further calls do nothing until a refresh.
        if( rowData.isBusy || rowData.isEndOfVideoSourceSchedulePage ) return
        rowData.isBusy = true

        viewModelScope.launch {

            // Requests the page after the last one loaded, so currentPage 2 asks for page 3.
            val request = VideoSourceScheduleRequest.from(rowData.params, rowData.currentPage.toLong() + 1)
            val result = runCatching { client.fetchVideoSourceSchedulesAsync( request ) }

            if( result.isSuccess )
            {
                result.getOrThrow().run{
                    rowData.currentPage = page.toInt()
                    rowData.totalPages = numPages.toInt()
                    // With page 3 of 3, the row is marked as finished.
                    rowData.isEndOfVideoSourceSchedulePage = rowData.currentPage >= rowData.totalPages

                    // Send the data back to the UI //
                    rowData.isBusy = false
                    // Items are numbered from latestIndex: with latestIndex 20 and 10 items they
                    // get 20 to 29, and fromIndex is 20.
                    mutableUpdate.postValue(VideoSourceScheduleRowViewModelUpdate.VSSRowUpdate(rowID, ArrayList((videoSourceSchedules ?: listOf()).mapIndexed{ index, it ->  VideoSourceScheduleIndexHolder(rowData.latestIndex + index, rowID, it) }), rowData.latestIndex))

                    // Increment for the refresh logic //
                    rowData.latestIndex += (videoSourceSchedules ?: listOf()).size
                }
            }
            // Any exception from the fetch lands here, and clearing isBusy lets the row be
            // retried.
            if( result.exceptionOrNull() != null )
            {
                rowData.isBusy = false
                mutableUpdate.postValue(VideoSourceScheduleRowViewModelUpdate.VSSRowFailedToLoad(rowID))
            }
        }
    }

    //region Rows //
    fun addRow(id: Long, filter: BroadcastFilterModel?, params: VideoSourceScheduleParams) { rows.add(VSSRowStatus(id, params, 0, Integer.MAX_VALUE, arrayListOf(), false, 0)) }

    /**
     * Returns null for an id that was never added.
     */
    fun getRowData(rowID: Long) = rows.firstOrNull { it.rowID == rowID }

    private fun resetRowData(rowID: Long)
    {
        val rowData = rows.firstOrNull { it.rowID == rowID } ?: return

        rows.remove(rowData)
        // The old status object is discarded, and the row is re-added at the end of the list with
        // empty state.
        rows.add(VSSRowStatus(rowData.rowID, rowData.params, 0, Integer.MAX_VALUE, arrayListOf(), false, 0))
    }
    //endregion
}
