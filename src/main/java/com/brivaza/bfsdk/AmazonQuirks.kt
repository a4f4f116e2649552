package com.brivaza.bfsdk

import android.os.Build

object AmazonQuirks {
    val isAmazonDevice: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
}
