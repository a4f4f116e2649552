package com.elritec.jarvis.client

/**
 * Holds whether the experience is running inside Jarvis Client.
 */
object JarvisConstants {
    /**
     * Set this before React Native reads the constants module.
     */
    @JvmStatic
    var isRunningOnJarvisClient = false
}
