/*
 * Sends SDK log messages to Android's Log at debug, info, warn or error level, and writes a fixed
 * placeholder text when the message is null. Debug output depends on a constant flag, while the
 * other levels always log.
 */
package com.brivaza.bfsdk.adapters

import android.util.Log

object BFLog {

    /**
     * While this is false, both debug overloads log nothing at all.
     */
    private const val IsDebug = false

    fun debug(message: String?) {
        if (IsDebug) {
            message?.let { Log.d("DEBUG", message) } ?: Log.d("DEBUG", "Null debug message")
        }
    }

    fun debug(tag: String, message: String?) {
        if (IsDebug) {
            message?.let { Log.d(tag, message) } ?: Log.d("DEBUG", "Null debug message")
        }
    }

    /**
     * The untagged overloads use the level name as the tag.
     */
    fun info(message: String?) {
        message?.let { Log.i("INFO", message) } ?: Log.i("INFO", "Null info message")
    }

    fun info(tag: String, message: String?) {
        message?.let { Log.i(tag, message) } ?: Log.i(tag, "Null info message")
    }

    fun warn(message: String?) {
        message?.let { Log.w("WARN", message) } ?: Log.w("WARN", "Null warn message")
    }

    fun warn(tag: String, message: String?) {
        message?.let { Log.w(tag, message) } ?: Log.w(tag, "Null warn message")
    }

    fun error(message: String?) {
        message?.let { Log.e("ERROR", message) } ?: Log.e("ERROR", "Null eror message")
    }

    fun error(tag: String, message: String?) {
        message?.let { Log.e(tag, message) } ?: Log.e(tag, "Null eror message")
    }
}
