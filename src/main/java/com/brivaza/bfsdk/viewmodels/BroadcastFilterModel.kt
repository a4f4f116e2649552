package com.brivaza.bfsdk.viewmodels

import java.util.Date

/**
 * Narrows a broadcast search: an empty title or a section id of 0 or less leaves that part
 * of the search unchanged.
 */
data class BroadcastFilterModel(
    val filteredTitle: String = "",
    val filteredSectionId: Long = 0L,
    val filteredAfterDate: Date? = null,
    val filteredBeforeDate: Date? = null
)
