package com.elritec.jarvis.bundle

import android.content.res.AssetManager
import java.io.File

/**
 * Class that determines if a bundle override exists, and performs the logic to copy over a bundle
 * file.
 */
class BundleOverride @JvmOverloads constructor(
    private val assetBundleDirName: String = DEFAULT_OVERRIDE_BUNDLE_DIR,
    private val bundleFileName: String = DEFAULT_BUNDLE_NAME
) {
    companion object {
        const val DEFAULT_OVERRIDE_BUNDLE_DIR = "override-bundle"
        const val DEFAULT_BUNDLE_NAME = "main.jsbundle"
    }

    fun shouldOverrideBundle(assetManager: AssetManager): Boolean {
        // A missing asset folder and an empty one both mean no override.
        return assetManager.list(assetBundleDirName)?.isNotEmpty() == true
    }

    fun getJSBundleFile(assetManager: AssetManager, filesDir: File): String? {
        if (shouldOverrideBundle(assetManager)) {
            val bundleDirFile = File(filesDir, assetBundleDirName)

            // Assets are copied only when the folder is absent, so a folder copied earlier is
            // reused unchanged. A failed copy is removed, so the next launch copies again, and this
            // one falls back to the default bundle.
            if (!bundleDirFile.exists()) {
                val bundleDirPath = bundleDirFile.absolutePath
                if (!assetManager.copyAssetFolder(assetBundleDirName, bundleDirPath)) {
                    bundleDirFile.deleteRecursively()
                    return null
                }
            }

            // The path is returned whether or not the file exists. With the defaults it is
            // filesDir/override-bundle/main.jsbundle.
            val bundleFile = File(bundleDirFile, bundleFileName)
            return bundleFile.absolutePath
        }

        // Returning null will make the RN Android library fall back to its default behavior
        return null
    }
}
