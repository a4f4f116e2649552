/*
 * Lists three app details, each constructed with a human-readable label.
 */
package com.brivaza.bfsdk.clientapi

enum class SDKPrerequisites (name: String) {
    AppName("App Name"),
    AppVersion("App Version"),
    IsMobileApp("Is Mobile App")
}
