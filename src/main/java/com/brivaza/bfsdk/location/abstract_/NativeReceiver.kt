/*
 * Contract for suspending to get a Locator.Info position, or null.
 */
package com.brivaza.bfsdk.location.abstract_

import android.content.Context

interface NativeReceiver {

    suspend fun getNativeLocation(context: Context): Locator.Info?

}
