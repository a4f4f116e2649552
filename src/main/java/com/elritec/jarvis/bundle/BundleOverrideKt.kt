/*
 * Extension functions that copy an asset folder tree to disk; copyAssetFolder walks the tree and
 * calls copyAssetFile on leaves, and both return false on IOException instead of throwing.
 */
@file:JvmName("BundleOverrideKt")

package com.elritec.jarvis.bundle

import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Recursively copy an asset folder to the destination.
 */
fun AssetManager.copyAssetFolder(srcName: String, dstName: String): Boolean {
    return try {
        val fileList = list(srcName) ?: return false
        var result: Boolean
        // An entry that lists no children is treated as a file and copied directly.
        if (fileList.isEmpty()) {
            result = copyAssetFile(srcName, dstName)
        } else {
            result = File(dstName).mkdirs()
            for (file in fileList)
                // Uses the non-short-circuit and, so every child is still copied after an earlier
                // failure.
                result = result and copyAssetFolder(
                    srcName + File.separator + file,
                    dstName + File.separator + file
                )
        }
        result
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}


/**
 * Copy a file from assets to the destination
 */
fun AssetManager.copyAssetFile(srcName: String, dstName: String): Boolean {
    return try {
        open(srcName).use { inStream: InputStream ->
            val outFile = File(dstName)
            FileOutputStream(outFile).use { outStream: OutputStream ->
                val buffer = ByteArray(1024)
                var read: Int
                // Copies in 1024-byte chunks until read returns -1; use closes both streams even
                // on error.
                while (inStream.read(buffer).also { read = it } != -1) {
                    outStream.write(buffer, 0, read)
                }
            }
        }
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}
