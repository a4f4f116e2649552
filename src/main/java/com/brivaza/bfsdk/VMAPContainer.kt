/*
 * Fetches a broadcast's VMAP through the client and passes the outcome on to registered listeners.
 * refreshVmap uses isRefreshing to block overlapping requests; the flag is cleared on both success
 * and failure. On the first success, listeners get onVMAPFirstLoad and then onFetchedVMAP; later
 * successes only fire onFetchedVMAP. Failures reach listeners as VMAPFetchError events.
 */
package com.brivaza.bfsdk

import android.os.Looper

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.BFClient
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.VMAP

class VMAPContainer(private val broadcast: BroadcastInfo, private val client: BFClient) {
	var isRefreshing: Boolean = false
		private set
	var vmap: VMAP? = null
		private set
	private var hasLoadedFirstVmap: Boolean = false
	private val TAG = "VMAPContainer"
	private val listeners: MutableList<VMAPListener> = mutableListOf()
	fun refreshVmap() {
		// A call made while a fetch is pending is dropped, not queued.
		if (isRefreshing) {
			return
		}

		isRefreshing = true

		BFLog.debug(TAG, "==== VMAP REFRESH REQUEST ====")
		client.fetchVMAP(broadcast.id, object : Callback<VMAP, APIError> {
			override fun onSuccess(result: VMAP) {
				BFLog.debug(
					TAG,
					"FETCHED VMAP"
				)
				// The flag is cleared before listeners run, so a listener can start a new refresh
				// from onFetchedVMAP.
				isRefreshing = false
				vmap = result
				if (!hasLoadedFirstVmap) {
					BFLog.debug(TAG, "VMAP FIRST LOAD")
					onFirstFetchedVMAP(result)
					onFetchedVMAP(result)
					hasLoadedFirstVmap = true
				} else {
					BFLog.debug(TAG, "VMAP LOADED")
					onFetchedVMAP(result)
				}
			}

			override fun onFailure(t: APIError) {
				BFLog.error(
					"Failed to refresh VMAP: ${t.message}"
				)
				listeners.forEach { listener ->
					listener.onVMAPError(VMAPFetchError(t.code, t.message))
				}
				// The flag is cleared only after listeners run, so a refreshVmap call from inside
				// onVMAPError returns early.
				isRefreshing = false
			}
		}, broadcast.domain)
	}


	fun addListener(listener: VMAPListener) {
		listeners.add(listener)
	}

	/**
	 * Removes every listener; there is no way to remove a single one.
	 */
	fun removeListeners() {
		listeners.clear()
	}

	private fun onFetchedVMAP(vmap: VMAP) {
		Looper.getMainLooper()
		listeners.forEach { listener ->
			listener.onFetchedVMAP(vmap)
		}
	}

	private fun onFirstFetchedVMAP(vmap: VMAP) {

		Looper.getMainLooper()

		listeners.forEach { listener ->
			listener.onVMAPFirstLoad(vmap)
		}
	}
}
