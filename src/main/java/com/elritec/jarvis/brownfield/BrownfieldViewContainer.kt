/*
 * Hosts one BrownfieldView picked by name and passes it the latest props; each setter stores its
 * value and calls setupView, so name and props may arrive in either order.
 */
package com.elritec.jarvis.brownfield

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Utility class to allow dynamically loading BrownfieldViews based on the 'name' prop.
 */
class BrownfieldViewContainer(context: Context): FrameLayout(context) {
    private var props: Map<String, Any?>? = null
    private var viewName: String? = null
    private var contentView: BrownfieldView? = null

    fun setName(name: String) {
        this.viewName = name
        setupView()
    }

    fun setNativeProps(props: Map<String, Any?>) {
        this.props = props
        setupView()
    }

    private fun setupView() {
        // The child is built only once, so a later setName keeps the first view; props stored
        // earlier are applied right after creation.
        if (contentView == null) {
            val viewName = viewName ?: return

            contentView = BrownfieldReact.shared.getBrownfieldViewFactory(viewName)?.view(context)
                    ?: EmptyBrownfieldView(viewName, context)

            addView(contentView as? View)
        }
        props?.let {
            contentView?.setNativeProps(it)
        }
    }
}
