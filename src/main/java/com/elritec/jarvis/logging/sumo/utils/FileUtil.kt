/*
 * Exposes reading a whole file as text through a JVM static method, so Java callers can use it
 * without the object instance.
 */
package com.elritec.jarvis.logging.sumo.utils

import java.io.File

object FileUtil {
    @JvmStatic
    fun readText(file: File): String = file.readText()
}
