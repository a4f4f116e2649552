/*
 * Tags a broadcast with its row ID and running position.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.BFBroadcast

data class BroadcastIndexHolder(val index: Long, val rowID: Long, val broadcast: BFBroadcast)
