/*
 * Enumerates the SDK's alert conditions, each with a numeric code grouped by hundreds: 1xx
 * loading, 2xx user, 3xx network and parsing, 4xx view models, 5xx app config, 6xx location and
 * player, 9xx miscellaneous, 10xx geo-blocking. BFAlertCodes maps these entries to titles and
 * messages and can add the number in parentheses.
 */
package com.brivaza.bfsdk

/**
 * code is the number shown to users, such as "(113)" after a message; every entry has a distinct
 * value, so the number identifies one entry.
 */
enum class BFAlertCode(val code: Int) {
    failedToLoadSites(100),
    failedToLoadSections(101),
    failedToLoadAppConfig(102),
    failedToLoadBroadcast(103),
    failedToLoadBroadcastSet(104),
    failedToLoadLiveLinear(105),
    failedToLoadLiveLinearFromResponse(106),
    failedToLoadBroadcastSet_Timeout(107),
    failedToLoadBroadcastSet_NoMessage(108),
    failedToLoadBroadcastSet_Empty(109),
    failedToLoadAppAuthStatusTokenResponse(110),
    failedToloadGuid(111),
    broadcastDomainInvalid(112),
    failedToLoadVmap(113),
    //playback
    failedToLoadStateFile(114),

    //user
    failedToLogin(200),
    loginExpired(201),
    userDoesNotHaveAccessToContent(202),
    userCurrentlyNotLoggedIn(203),
    userAccessToAccessPassHasBeenRevoked(204),
    tooManyUsersOnAccount(205),
    broadcastRequiresPurchase(206),
    failedToLogout(207),
    noNetworkConnectionError(300),

    //CMS Parsing
    failedToParseIncommingData(301),
    emptyCMSResponse(302),

    //viewModels
    viewModelFinished(400),
    viewModelFailedToLoadData(401),
    viewModelFailedToLoadSites(402),
    viewModelFailedToLoadSections(403),

    //AppConfig Error
    invalidAppConfig(501),
    invalidAppConfigHost(502),

    //locationServices
    signitureInvalid(600),

    //PlayerExceptionMessages
    generalPlayerViewError(601),
    contentMissingMessage(602),
    broadcastIsUnavailable(603),
    emptyContentUri(604),
    viewNotAttached(605),
    broadcastNotStreaming(606),
    broadcastArchiving(607),
    broadcastArchived(608),

    misc(900),

    googlePlayServicesError(901),

    //GeoBlocking
    geoBlockStatusError(1001),
    geoBlockFailedToGetDomain(1002),
    geoBlockFailedToGetVMap(1003),
    geoBlockNoVmapIP(1004),
    geoBlockUndeterminedLocation(1005),
    geoBlockUnset(1006),
    geoBlockIsInGeoBlockedRegion(1007),
    /**
     * geoBlockFailedGeoCoding and geoBlockFailedToGetM3U8 have no title or message case in
     * BFAlertCodes, so they get the generic "Error" title and the default message.
     */
    geoBlockFailedGeoCoding(1008),
    geoBlockDeviceDoeNotHaveRequiredPermissions(1009),
    geoBlockDeviceDoesNotHaveRequiredFeatures(1010),
    geoBlockFailedToGetM3U8(1011),
}
