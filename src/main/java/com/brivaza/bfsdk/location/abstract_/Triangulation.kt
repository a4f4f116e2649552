/*
 * Contract for two suspending position lookups, by triangulation or by IP, each needing an API key
 * and possibly returning null.
 */
package com.brivaza.bfsdk.location.abstract_

import android.content.Context

interface Triangulation {

    suspend fun getTriangulationLocation(allowIP: Boolean, apiKey: String, context: Context): Locator.Info?

    suspend fun getIPLocation(apiKey: String, context: Context): Locator.Info?

}
