/*
 * Declares an empty singleton object with no members.
 */
package com.brivaza.bfsdk.models.extensions

object BFSerializableExtensions { }
