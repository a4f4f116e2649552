package com.brivaza.bfsdk

// Matches a site id against the one to be removed from the favored sites.
internal class SiteIdMatcher(private val siteID: Long): (Long) -> Boolean {
    /**
     * Used as a (Long) -> Boolean predicate. It is true only for the stored id.
     */
    override fun invoke(id: Long): Boolean {
        return id == this.siteID
    }
}
