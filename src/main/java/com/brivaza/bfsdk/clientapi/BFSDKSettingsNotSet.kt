package com.brivaza.bfsdk.clientapi

/**
 * This class represents a situation where SDK is being initialized and the [BFSDKSettings] variable isn't set
 * @param prerequisites Contains the prerequisite that weren't set. The error is formatted based on this list
 */
data class BFSDKSettingsNotSet(val prerequisites: List<SDKPrerequisites>) : Exception(run {
    var message = "\"Prerequisites for SDK have not been set. Please set: "
    val prerequisiteDescriptions = prerequisites.map {
        // This when is exhaustive with no else branch, so adding an SDKPrerequisites entry fails
        // to compile until it has a description here.
        when (it) {
            SDKPrerequisites.AppVersion -> {
                "${it.name} with BFSDKSettings.appVersion with your current app version. - "
            }

            SDKPrerequisites.AppName -> {
                "${it.name} with BFSDKSettings.appName with your app name. - "
            }

            SDKPrerequisites.IsMobileApp -> {
                "${it.name} with BFSDKSettings.isMobileApp to designate if you app is a mobile app or not. - "
            }
        }
    }
    /**
     * List.toString adds brackets and ", " separators, e.g. "[AppName with ... - , IsMobileApp
     * with ... - ]".
     */
    message += prerequisiteDescriptions.toString()
    message
})
