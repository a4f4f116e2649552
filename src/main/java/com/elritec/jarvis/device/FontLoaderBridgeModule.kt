/*
 * Bridge module that registers a font file with React Native's font manager under a family name.
 * Loading runs on one background thread, so calls are handled one at a time and in order. The
 * promise resolves true on success, or rejects with code "loadFont" for any throwable.
 */
package com.elritec.jarvis.device

import android.graphics.Typeface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.assets.ReactFontManager

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

@Suppress("unused")
class FontLoaderBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val executor = Executors.newSingleThreadExecutor()

    override fun getName(): String = "FontLoaderBridgeModule"

    @ReactMethod
    fun loadFont(fontFamily: String, fontPath: String, promise: Promise) {
        executor.execute {
            try {
                val formatedPath = fontPath.replace("file://", "")

                val fontFile = if(File(formatedPath).exists()) {
                    File(formatedPath)
                } else {
                    // A path that doesn't exist is treated as a raw resource name. The resource is
                    // copied once into the cache directory and the copy is reused on later calls.
                    val fileInCache = File(reactApplicationContext.cacheDir.absolutePath, formatedPath)
                    if(!fileInCache.exists()) {
                        // getIdentifier returns 0 when no raw resource has that name;
                        // openRawResource then throws, and the catch turns that into a rejection.
                        reactApplicationContext.resources.openRawResource(reactApplicationContext.resources.getIdentifier(formatedPath, "raw", reactApplicationContext.packageName)).use { input ->
                            FileOutputStream(fileInCache).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                    fileInCache
                }

                // The typeface is registered only for the NORMAL style of the family.
                ReactFontManager.getInstance().setTypeface(fontFamily, Typeface.NORMAL, Typeface.createFromFile(fontFile))
                promise.resolve(true)
            } catch (e: Throwable) {
                promise.reject("loadFont", e)
            }
        }
    }
}
