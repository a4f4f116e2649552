package com.elritec.jarvis.brownfield

import android.content.Context

/**
 * Builds the native view registered under a BrownfieldView name.
 */
interface BrownfieldViewFactory {
    fun view(context: Context): BrownfieldView
}
