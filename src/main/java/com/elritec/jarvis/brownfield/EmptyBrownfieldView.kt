/*
 * Placeholder shown when no factory is registered for a name: a centered text naming it, ignoring
 * every prop.
 */
package com.elritec.jarvis.brownfield

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

class EmptyBrownfieldView(name: String, context: Context)
    : AppCompatTextView(context), BrownfieldView {

    init {
        text = "Brownfield View '$name' not registered"
        gravity = Gravity.CENTER
    }

    override fun setNativeProps(props: Map<String, Any?>) {}
}
