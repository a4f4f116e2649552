package com.elritec.jarvis.playback

object PlayerPlugins {
    /**
     * Builds the plugins named by the keys of the nativePlugins map. No HudlPlayerPlugin
     * implementation ships with this package, so no name can be built and the list is empty.
     */
    fun from(plugins: HashMap<String, Any?>): List<HudlPlayerPlugin> = listOf()
}
