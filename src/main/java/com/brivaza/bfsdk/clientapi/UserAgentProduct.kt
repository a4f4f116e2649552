/*
 * Formats one User-Agent product token as product/version with optional comment items.
 */
package com.brivaza.bfsdk.clientapi

data class UserAgentProduct(
    val product: String,
    val productVersion: String,
    val commentItems: List<String> = emptyList()
) {
    override fun toString(): String {
        // ("x", "1") gives "x/1"; adding ["A", "B"] gives "x/1 (A, B)".
        val commentStr =  if (commentItems.isEmpty()) "" else " (${commentItems.joinToString(", ")})"
        return "$product/$productVersion$commentStr"
    }
}
