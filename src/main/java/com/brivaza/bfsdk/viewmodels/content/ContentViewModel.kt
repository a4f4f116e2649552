/*
 * Builds the data behind a content screen: it pages through sites and sections from the client,
 * applies the app config's per-site and per-section extensions, picks a layout, and hands the
 * result to a callback as SerializableContentData. The constructor used picks the mode. The
 * primary one with shouldConfigure runs the default setup, the saved-data one restores state
 * without fetching, and the site and search ones build their own layouts. All work runs in
 * viewModelScope coroutines and ends in onComplete or onFail. Both record the outcome, so a
 * callback attached later through setOnCompleteOrFailCallBack still gets it.
 */
package com.brivaza.bfsdk.viewmodels.content

import android.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.interfaces.BFClientCore
import com.brivaza.bfsdk.clientapi.interfaces.fetchPlaylistsAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchSectionsAsync
import com.brivaza.bfsdk.clientapi.interfaces.fetchSitesAsync
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFApp
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.models.appconfig.BFLayout
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.models.appconfig.BFSiteSearch
import com.brivaza.bfsdk.models.appconfig.SerializableContentData
import com.brivaza.bfsdk.models.general.BFSerializable
import com.brivaza.bfsdk.models.general.BFSortableEnums
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class ContentViewModel(
    private val client: BFClientCore,
    val appConfig: BFAppConfig,
    shouldConfigure: Boolean = true
) : ViewModel() {

    // configuration

    val domain: String get() = vCloud.domain

    /**
     * Once didFail is set, onComplete returns without reporting, so any failure during setup
     * outranks the later completion step. Both fields are replayed to a callback attached
     * afterwards.
     */
    private var didFail: Boolean = false
    private var failReason: ContentViewModelError? = null

    /**
     * May still be null while fetches run, because it is set only by setOnCompleteOrFailCallBack;
     * until then outcomes are kept only in the flags.
     */
    private var onConfigureCompleteOrFail: Callback<SerializableContentData, ContentViewModelError>? = null

    /**
     * Goes into key, so the same app config gives different keys for normal, site and search
     * setups.
     */
    private var configureType: ContentViewModelConfigureType = ContentViewModelConfigureType.Normal

    // data

    private val vCloud = appConfig.vCloud
    private val whiteLabeled = appConfig.isWhiteLabeled
    private val links = appConfig.links ?: arrayListOf()
    private val labels = appConfig.labels

    private var layout: BFLayout = appConfig.layout

    private val authCodeUrl = appConfig.authCodeUrl
    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
     * theme color makes construction itself fail.
     */
    private val primaryThemeColor = Color.parseColor(appConfig.primaryThemeColor)
    private val secondaryThemeColor = Color.parseColor(appConfig.secondaryThemeColor)

    /**
     * Fetched pages are appended here and the list is never cleared, so each resolve call adds to
     * what is already present.
     */
    private var sites: ArrayList<BFSite> = arrayListOf()
    private var sections: ArrayList<BFSection> = arrayListOf()

    private var didComplete = false

    // init

    init {
        // The secondary constructors pass false, so this default setup never runs before their own
        // setup.
        if (shouldConfigure) configure()
    }

    /**
     * Takes sites, sections and layout from saved data and marks completion, so attaching a
     * callback reports success at once without any fetch.
     */
    constructor(client: BFClientCore, savedData: SerializableContentData) : this(client, savedData.appConfig, false) {
        this.layout = savedData.layout
        this.sites = savedData.sites
        this.sections = savedData.sections
        didComplete = true
    }

    constructor(
        client: BFClientCore,
        search: BFSearch,
        appConfig: BFAppConfig
    ) : this(client, appConfig, false) {
        configureForSearch(search)
        configureType = ContentViewModelConfigureType.ForSearch
    }

    constructor(
        client: BFClientCore,
        site: BFSite,
        appConfig: BFAppConfig
    ) : this(client, appConfig, false) {
        configureType = ContentViewModelConfigureType.ForSite
        configureForSite(site)
    }

    /**
     * Replays a recorded outcome right away, which makes the callback work whether it is attached
     * before or after setup ends.
     */
    internal fun setOnCompleteOrFailCallBack(onConfigureCompleteOrFail: Callback<SerializableContentData, ContentViewModelError>) {
        this.onConfigureCompleteOrFail = onConfigureCompleteOrFail

        if (didFail) {
            failReason?.let { onFail(it) }
        } else if (didComplete) {
            onComplete()
        }
    }

    // configuration

    private fun configure() {
        BFLog.warn(TAG, "Configure")
        viewModelScope.launch {
            // Sites and sections are fetched at the same time; each resolve writes only to its own
            // list.
            val sitesFetch = async {
                resolveSites((vCloud.siteIds ?: arrayListOf()))
            }

            val sectionsFetch = async {
                resolveSections((vCloud.sectionIds ?: arrayListOf()))
            }

            sitesFetch.await()
            sectionsFetch.await()
            setDefaultLayout()
            // If either resolve reported a failure, this call returns early without a success
            // report.
            onComplete()
        }
    }

    private fun configureForSite(site: BFSite) {
        BFLog.warn(TAG, "configureForSite")
        viewModelScope.launch {
            // Only the given site is kept and resolveSites is not called, so site extensions are
            // not applied to it here.
            this@ContentViewModel.sites = arrayListOf(site)
            resolveSections((vCloud.sectionIds ?: arrayListOf()))

            val backgroundUrl = site.backgroundUrl
            // without playlist rows, fall back to a copy of the app config's site layout, which
            // other site screens of the same config share
            if (!site.isPlaylistRows) {
                layout = BFSerializable.serializer.decodeFromString(appConfig.siteLayout.toJsonString())
                layout.mobileTitle = site.title
                layout.backgroundUrl = backgroundUrl

                for (row in layout.rows) {
                    // Only broadcast rows with non-null params are pointed at this site;
                    // configureLayout later fills their section ids if empty.
                    if (row.type == BFRow.Type.Broadcast) {
                        row.broadcastSearchParams?.siteIds = arrayListOf(site.id)
                    }
                }
            } else {
                // one broadcast row per playlist of the site
                val rows = arrayListOf<BFRow>()

                // Only page 1 is requested, so at most 200 playlists become rows.
                val playlists = runCatching {
                    client.fetchPlaylistsAsync(
                        PlaylistRequest(
                            siteIds = arrayListOf(site.id),
                            page = 1
                        ).apply {
                            perPage = 200
                        }, domain)
                }
                // A failed playlist fetch is reported, and completion is then suppressed.
                if (playlists.isSuccess) {
                    val items = playlists.getOrThrow().playlists
                    items.forEach { playlist ->
                        val row = BFRow(
                            type = BFRow.Type.Broadcast,
                            title = playlist.title
                        ).apply {
                            broadcastSearchParams = BFBroadcastSearch().apply {
                                // Each row uses the config-wide site and section ids together with
                                // the playlist id and playlist ordering.
                                siteIds = vCloud.siteIds ?: arrayListOf()
                                sectionIds = vCloud.sectionIds ?: arrayListOf()
                                playlistId = playlist.id
                                sortBy = BFSortableEnums.SortBy.playlist
                            }
                        }
                        rows.add(row)
                    }

                    layout = BFLayout(
                        mobileTitle = site.title,
                        type = BFLayout.Type.Image,
                        backgroundUrl = backgroundUrl,
                        rows = rows,
                    )
                } else {
                    // The layout stays as it was set at construction, and the onComplete below
                    // returns early.
                    onFail(ContentViewModelError.FailedToLoadPlayLists)
                }
            }

            // Fills empty id lists and filters embedded apps on whichever layout was chosen above.
            configureLayout()
            onComplete()
        }
    }

    private fun configureForSearch(search: BFSearch) {
        BFLog.warn(TAG, "configureForSearch")

        viewModelScope.launch {
            val sitesFetch = async {
                resolveSites((vCloud.siteIds ?: arrayListOf()))
            }

            val sectionsFetch = async {
                resolveSections((vCloud.sectionIds ?: arrayListOf()))
            }

            // Rows are built while the two fetches are still running; they use only config values,
            // not fetched data.
            val rows = arrayListOf<BFRow>()

            // The site row is optional but the broadcast row is always added, so the layout has
            // one or two rows.
            if (search.shouldShowSites) {
                rows.add(
                    BFRow(
                        type = BFRow.Type.Site,
                        title = labels.siteLabel + " Results"
                    ).apply {
                        siteSearchParams = BFSiteSearch().apply {
                            defaultSiteIds = vCloud.siteIds ?: arrayListOf()
                            isAppendFavoriteSites = false
                        }
                    }
                )
            }
            rows.add(
                BFRow(
                    type = BFRow.Type.Broadcast,
                    title = labels.broadcastLabel + " Results"
                ).apply {
                    broadcastSearchParams = BFBroadcastSearch().apply {
                        siteIds = vCloud.siteIds ?: arrayListOf()
                        sectionIds = vCloud.sectionIds ?: arrayListOf()
                    }
                }
            )

            layout = BFLayout(
                mobileTitle = "Search",
                type = BFLayout.Type.Search,
                backgroundUrl = appConfig.layout.backgroundUrl,
                rows = rows
            )

            // the fetches may still be running, so wait for both before finishing
            sitesFetch.await()
            sectionsFetch.await()
            configureLayout()
            onComplete()
        }
    }

    // helper methods

    private suspend fun resolveSites(siteIds: ArrayList<Long>) {
        var page = 1L
        // Starting at the maximum makes the loop run at least once; the first response then sets
        // the real page count.
        var numPages = Long.MAX_VALUE
        val siteRequest = SiteRequest(
            siteIds = siteIds,
            page = 1
        ).apply {
            this.perPage = 200
        }

        // With numPages 3 the loop fetches pages 1, 2 and 3, then page becomes 4 and it stops; a
        // count of 0 stops it after the first page.
        while (page <= numPages) {
            siteRequest.page = page
            val siteResponse = runCatching {
                client.fetchSitesAsync(siteRequest, domain)
            }
            if (siteResponse.isSuccess) {
                val response = siteResponse.getOrThrow()
                val sites = response.sites

                // The next page comes from the page number the response reports, not from the
                // local counter.
                page = response.page + 1
                numPages = response.numPages
                this.sites.addAll(sites)
            }
            // On failure the method returns before extensions are applied, and sites from earlier
            // pages stay in the list.
            if (siteResponse.isFailure) {
                onFail(ContentViewModelError.FailedToLoadSites)
                return
            }
        }

        // Extensions match by site id and unmatched ones are skipped. Title, images and banner
        // change only when non-null, while description, background, icon and isPlaylistRows are
        // always assigned.
        appConfig.siteExtensions?.forEach { siteExtension ->
            val site = this.sites.find { it.id == siteExtension.siteId } ?: return@forEach
            siteExtension.title?.let { site.title = it }
            site.description = siteExtension.description
            site.backgroundUrl = siteExtension.backgroundUrl
            siteExtension.thumbnailLargeUrl?.let { site.largeImage = it }
            siteExtension.thumbnailMediumUrl?.let { site.mediumImage = it }
            siteExtension.thumbnailSmallUrl?.let { site.smallImage = it }
            siteExtension.bannerUrl?.let { site.bannerUrl = it }
            site.iconUrl = siteExtension.iconUrl
            site.isPlaylistRows = siteExtension.isPlaylistRows
        }
    }

    private suspend fun resolveSections(sectionIds: ArrayList<Long>) {
        var page = 1L
        // The page count is held as Int here, so the response count is converted with toInt and
        // page is compared as Long.
        var numPages = Int.MAX_VALUE
        val sectionRequest = SectionRequest(
            sectionIds = sectionIds,
            page = 1
        ).apply {
            this.perPage = 200
        }

        while (page <= numPages) {
            sectionRequest.page = page
            val sectionResponse = runCatching {
                client.fetchSectionsAsync(sectionRequest, domain)
            }
            if (sectionResponse.isSuccess) {
                val response = sectionResponse.getOrThrow()
                val sections = response.sections

                page = response.page + 1
                numPages = response.numPages.toInt()
                this.sections.addAll(sections)
            }
            // Same rule as for sites: report, stop paging and skip the extensions.
            if (sectionResponse.isFailure) {
                onFail(ContentViewModelError.FailedToLoadSections)
                return
            }
        }

        // Only the icon URL is taken from a section extension.
        appConfig.sectionExtensions?.forEach { sectionExtension ->
            val section = this.sections.find { it.id == sectionExtension.sectionId } ?: return@forEach
            section.iconUrl = sectionExtension.iconUrl
        }
    }

    /**
     * Edits the current layout's rows in place. Null params are left as they are, because the
     * isEmpty checks compare with true.
     */
    private fun configureLayout() {
        layout.rows.forEach {
            when (it.type) {
                BFRow.Type.Broadcast -> {
                    // Only an empty list is replaced; a row that already names sites or sections
                    // keeps them.
                    if (it.broadcastSearchParams?.siteIds?.isEmpty() == true)
                        it.broadcastSearchParams?.siteIds = vCloud.siteIds ?: arrayListOf()
                    if (it.broadcastSearchParams?.sectionIds?.isEmpty() == true)
                        it.broadcastSearchParams?.sectionIds = vCloud.sectionIds ?: arrayListOf()
                }
                // Keeps only active embedded apps, in their original order, and writes the
                // filtered list back to the row.
                BFRow.Type.EmbeddedApp -> {
                    val activeApps: ArrayList<BFApp> = arrayListOf()
                    it.embeddedAppParams?.embeddedApps?.forEach { embeddedApp ->
                        if (embeddedApp.isActive) {
                            activeApps.add(embeddedApp)
                        }
                    }
                    it.embeddedAppParams?.embeddedApps = activeApps
                }
                else -> Unit
            }
        }
    }

    private fun setDefaultLayout() {
        // The layout is assigned by reference, so configureLayout's edits also apply to the rows
        // of appConfig.layout.
        layout = appConfig.layout
        configureLayout()
    }

    // model helpers

    private val serializableData: SerializableContentData get() = SerializableContentData(
        vCloud.domain,
        appConfig,
        sites,
        sections,
        layout,
        primaryThemeColor,
        secondaryThemeColor,
        key
    )

    // responses

    private fun onComplete() {
        // A failure recorded earlier, for example by a resolve during the same setup, blocks this
        // success report.
        if (didFail) return
        didComplete = true
        // Built fresh on each call from the current sites, sections and layout.
        onConfigureCompleteOrFail?.onSuccess(serializableData)
    }

    /**
     * Can run more than once when both fetches fail; each call notifies the callback, and
     * failReason keeps the latest error.
     */
    private fun onFail(t: ContentViewModelError) {
        didFail = true
        failReason = t
        onConfigureCompleteOrFail?.onFailure(t)
    }

    /**
     * Pairs the config source URL with the setup mode, so each mode of one config gets its own
     * key.
     */
    val key: ContentViewModelKey get() = ContentViewModelKey(appConfig.appConfigSrcUrl, configureType)

    // companion

    companion object {
        private const val TAG = "ContentViewModel"
    }
}
