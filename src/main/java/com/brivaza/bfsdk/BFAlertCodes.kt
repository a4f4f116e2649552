package com.brivaza.bfsdk

/**
 * Maps alert codes to user-facing titles and messages. A new enum constant gets the default title
 * and message until it is added to these when blocks.
 */
object BFAlertCodes {
    private val defaultAlertMessage = "There was an issue loading data. Please check your network and try again."
    val defaultAlertTitle = "Error"
    private val supportEmail = "help@support.example"
    private val supportPhone = "XXX-XXX-XXX"

    /**
     * Returns a message title that corresponds to the passed in errorCode. When passed in a standard error code it will return "Error."
     * @param alertCode input code.
     * @return varies depending on error: [defaultAlertTitle, "Expired Login", "Not Logged in", "Not Authorized", "Too many users", "Region Locked broadcast"]
     * @see defaultAlertTitle
     */
    fun getAlertTitleFrom(alertCode: BFAlertCode): String {
        return when (alertCode) {
            BFAlertCode.loginExpired -> "Expired Login"
            BFAlertCode.userCurrentlyNotLoggedIn -> "Not Logged in"
            BFAlertCode.tooManyUsersOnAccount -> "Too many users"
            BFAlertCode.userAccessToAccessPassHasBeenRevoked,
            BFAlertCode.userDoesNotHaveAccessToContent -> "Not Authorized"
            // geoBlockFailedGeoCoding and geoBlockFailedToGetM3U8 are not listed here, so they get
            // the plain default title.
            BFAlertCode.geoBlockStatusError,
            BFAlertCode.geoBlockFailedToGetDomain,
            BFAlertCode.geoBlockFailedToGetVMap,
            BFAlertCode.geoBlockNoVmapIP,
            BFAlertCode.geoBlockUndeterminedLocation,
            BFAlertCode.geoBlockUnset,
            BFAlertCode.geoBlockIsInGeoBlockedRegion,
            BFAlertCode.geoBlockDeviceDoeNotHaveRequiredPermissions,
            BFAlertCode.geoBlockDeviceDoesNotHaveRequiredFeatures,
            -> "Region Locked broadcast"

            else -> defaultAlertTitle
        }
    }

    /**
     * Takes an error code and returns a more readable error message with the code.
     * @param errorCode error code
     * @param includeTagOverride whether or not to include the code along with the error message. if this is left out it will be determined by the passed in code.
     * @return a formatted string containing a more user friendly error message that includes the code.
     */
    fun formatErrorMessage(errorCode: BFAlertCode, includeTagOverride: Boolean? = null): String {
        // Examples: loginExpired gives "User login expired. Please log out and log back in.
        // (201)". userCurrentlyNotLoggedIn gives the message with no number.
        val included = codeIncludesTag(errorCode)

        // An explicit override always wins over codeIncludesTag, even for the access codes that
        // are normally untagged.
        return if (includeTagOverride != null) {
            if (includeTagOverride) {
                "${getErrorMessageFromCode(errorCode)} (${errorCode.code})"
            } else {
                getErrorMessageFromCode(errorCode)
            }
        } else {
            if (included) {
                "${getErrorMessageFromCode(errorCode)} (${errorCode.code})"
            } else {
                getErrorMessageFromCode(errorCode)
            }
        }

    }
    /**
     * Appends the formatted error message for the given code to the end of a custom message.
     *
     */
    fun formatErrorMessageWithCustomMessage(
        errorCode: BFAlertCode,
        customMessage: String,
    ): String {
        // No override is passed, so codeIncludesTag decides whether the number appears. The result
        // looks like "custom \n----\nmessage (603)".
        return "$customMessage \n----\n${formatErrorMessage(errorCode)}"
    }

    /**
     * Takes an errorCode and returns a relevant readable string.
     * @param errorCode The input error code
     * @return readable string
     */
    private fun getErrorMessageFromCode(errorCode: BFAlertCode): String {
        // Any code not matched here, such as failedToParseIncommingData or the view model codes,
        // gets the generic network message.
        return when (errorCode) {
            BFAlertCode.userCurrentlyNotLoggedIn -> "You have not logged in yet. Please go to the Login menu to login."
            BFAlertCode.loginExpired -> "User login expired. Please log out and log back in."
            BFAlertCode.tooManyUsersOnAccount -> "There are too many users viewing this account. Close some players before trying to open a new one."
            BFAlertCode.userAccessToAccessPassHasBeenRevoked -> "Sorry, your account no longer has access to this content. " +
                    "You can go to Restore Purchases in the menu to get an accurate list of purchased Access Passes"

            BFAlertCode.userDoesNotHaveAccessToContent -> "Sorry, your account does not have access to this content"
            // These four share the short message. geoBlockUndeterminedLocation adds advice on
            // airplane mode, wifi and location permission.
            BFAlertCode.geoBlockStatusError, BFAlertCode.geoBlockFailedToGetDomain, BFAlertCode.geoBlockFailedToGetVMap, BFAlertCode.geoBlockNoVmapIP -> "This broadcast is blocked in some regions. Unfortunately we could not accurately determine your location to verify your region is not blocked"
            BFAlertCode.geoBlockUndeterminedLocation -> "This broadcast is blocked in some regions. Unfortunately we could not accurately determine your location to verify your region is not blocked. Please check to make sure your device is not in Airplane mode, wifi is turned on and you have given this app permission to use location services and please try again."
            BFAlertCode.geoBlockUnset -> "This Broadcast might be region locked"
            BFAlertCode.geoBlockDeviceDoeNotHaveRequiredPermissions -> "This broadcast is region locked. Because this app does not have the required permissions to get your location you do not have access to this content. Please change your location settings."
            BFAlertCode.geoBlockDeviceDoesNotHaveRequiredFeatures -> "This broadcast is region locked. Unfortunately your device does not have the required features to accurately get your location. Because of this you will not have access to this content."
            BFAlertCode.geoBlockIsInGeoBlockedRegion -> "This broadcast is not available to view in your region"

            BFAlertCode.failedToLogin -> "There was an issue logging you in. Please check your network connection and try again"
            BFAlertCode.failedToLoadBroadcastSet,
            BFAlertCode.failedToLoadBroadcastSet_Timeout,
            BFAlertCode.failedToLoadBroadcastSet_NoMessage,
            BFAlertCode.failedToLoadBroadcastSet_Empty,
                -> "There was an issue loading some broadcasts. Please refresh and try again."
            BFAlertCode.broadcastDomainInvalid -> "Broadcast domain was invalid"
            BFAlertCode.googlePlayServicesError -> "To be able to edit your notification preferences, " +
                    "you will need to download Google Play Services."

            BFAlertCode.noNetworkConnectionError -> "You may not be connected to the internet. " +
                    "Please check you connection and try again."

            BFAlertCode.failedToLoadLiveLinear, BFAlertCode.failedToLoadLiveLinearFromResponse -> "There was an issue loading the Live Linear Player. " +
                    "Please contact help@support.example for support."

            BFAlertCode.signitureInvalid -> "Invalid player configuration (Location Services)"

            BFAlertCode.broadcastNotStreaming -> "Broadcaster is not currently streaming."

            BFAlertCode.broadcastIsUnavailable -> "Broadcast has been made unavailable.\nPlease contact the broadcaster for more information."

            BFAlertCode.broadcastArchiving -> "Broadcast is being prepared for on demand viewership.\nPlease try again later."

            BFAlertCode.broadcastArchived -> "Broadcast is now available for on demand playback"

            else -> defaultAlertMessage
        }

    }

    /**
     * A helper function determines whether or not the passed in error message should also include the error code.
     * @param errorCode The input error message tag
     * @return Bool. Depending on context it'll want to be false (such as passing in a "userDoesNotHaveAccessToContent" string) and sometimes true.
     */
    private fun codeIncludesTag(errorCode: BFAlertCode): Boolean {
        // Only these three login and access codes omit the number. Every other code shows it,
        // including codes that fall back to the default message.
        return when (errorCode) {
            BFAlertCode.userDoesNotHaveAccessToContent,
            BFAlertCode.userCurrentlyNotLoggedIn,
            BFAlertCode.userAccessToAccessPassHasBeenRevoked,
            -> false

            else -> true
        }
    }
}
