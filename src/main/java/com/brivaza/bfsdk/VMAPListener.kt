/*
 * Callbacks from VMAPContainer; each defaults to a no-op, so implementers override only what they
 * need.
 */
package com.brivaza.bfsdk

import com.brivaza.bfsdk.models.vmap.VMAP

interface VMAPListener {
    fun onVMAPFirstLoad(vmap: VMAP) {}
    fun onFetchedVMAP(vmap: VMAP) {}
    fun onVMAPError(error: VMAPFetchError) {}
}
