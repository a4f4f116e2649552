package com.brivaza.bfsdk

/**
 * Selects which URL getAppConfigURL builds from bootstrapConfig.json.
 */
enum class ConfigType {
    Release,
    Debug,
    Redirect, // release URL with "redirect" inserted before its last '/'
}
