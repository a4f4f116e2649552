package com.elritec.jarvis.client

import com.facebook.react.bridge.BaseJavaModule

/**
 * Used to determine if the experience is being run from *within* Jarvis Client
 * (configured with [JarvisConstants]).
 */
class JarvisConstantsBridgeModule : BaseJavaModule() {
    /**
     * Constants are exported once, so later changes to JarvisConstants do not reach JS.
     */
    override fun getConstants(): Map<String, Any> =
            mutableMapOf("isRunningOnJarvisClient" to JarvisConstants.isRunningOnJarvisClient)

    override fun getName(): String {
        return "JarvisConstantsBridgeModule"
    }
}
