package com.brivaza.bfsdk.models.appconfig

/**
 * One entry of the settings screen, as listed by BFSettings.getItems().
 */
interface BFSetting {
    val title: String
    val description: String
}
