/*
 * Lets a host store and return last-play times, keyed by site ID or for pre-roll; dates may be
 * null.
 */
package com.brivaza.bfsdk.player

import java.util.Date

interface CacheListener {

    fun fetchWhenLastNetworkIDWasPlayedForSiteID(siteID: Int) : Date?

    fun saveWhenLastNetworkIDWasPlayedForSiteID(
        siteID: Int,
        timeOfPlay: Date?)

    fun onFetchLastPreRollPlayTime() : Date?

    fun onSaveLastPreRollPlayTime(timeOfPlay: Date?)

}
