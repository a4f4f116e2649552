/*
 * Singleton Throwable errors for failed site, playlist and section loads; sealed, so a when over
 * them can be exhaustive.
 */
package com.brivaza.bfsdk.viewmodels.content

sealed class ContentViewModelError : Throwable() {
    object FailedToLoadSites : ContentViewModelError()

    object FailedToLoadPlayLists : ContentViewModelError()

    object FailedToLoadSections : ContentViewModelError()
}
