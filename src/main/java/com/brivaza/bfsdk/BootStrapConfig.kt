/*
 * Reads the bundled bootstrapConfig.json asset into a BootStrapConfigModel and picks the app
 * config URL for the requested ConfigType.
 */
package com.brivaza.bfsdk

import android.content.Context
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class BootStrapConfig {
    companion object {

        val configType = ConfigType.Release

        fun getAppConfigURL(configType: ConfigType, context: Context): String {
            val jsonData = getJsonDataFromAsset(context, "bootstrapConfig.json")
            // A missing or unreadable asset gives null, which is replaced by a non-JSON string, so
            // decodeFromString throws instead of returning a model.
            val configUrlData: BootStrapConfigModel = Json.decodeFromString(jsonData ?: "invalid json")

            return when (configType) {
                ConfigType.Release -> configUrlData.releaseAppConfigUrl
                ConfigType.Debug -> configUrlData.debugAppConfigUrl
                ConfigType.Redirect -> {
                    val lastSlashIndex = configUrlData.releaseAppConfigUrl.lastIndexOf('/')
                    StringBuilder(configUrlData.releaseAppConfigUrl).insert(lastSlashIndex, "redirect").toString()
                }
            }
        }

        private fun getJsonDataFromAsset(context: Context, fileName: String): String? {
            return try {
                context.assets.open(fileName).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }
}
