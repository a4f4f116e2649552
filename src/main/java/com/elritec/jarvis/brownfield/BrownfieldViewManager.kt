package com.elritec.jarvis.brownfield

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Basic view manager that allows React Native to add BrownfieldViews dynamically.
 * Usage from RN:
 * <BrownfieldView name={"FooBar"} />
 */
class BrownfieldViewManager : SimpleViewManager<BrownfieldViewContainer>() {

    /**
     * JS code refers to this component by this exact name.
     */
    override fun getName(): String = "BrownfieldView"

    override fun createViewInstance(reactContext: ThemedReactContext): BrownfieldViewContainer {
        return BrownfieldViewContainer(reactContext)
    }

    @ReactProp(name = "name")
    fun setName(container: BrownfieldViewContainer, name: String) {
        container.setName(name)
    }

    @ReactProp(name = "nativeProps")
    fun setNativeProps(container: BrownfieldViewContainer, props: ReadableMap) {
        // The bridge map is converted to a plain map here because the container only accepts
        // Map<String, Any?>.
        container.setNativeProps(props.toHashMap())
    }
}
