/*
 * Source the host runs: the client itself, a packager, or a bundle file.
 */
package com.elritec.jarvis.client

enum class HostType {
    JarvisClient,
    AppFromPackager,
    AppFromBundle
}
