/*
 * Carries the success flag that a promise resolver hands back.
 */
package com.elritec.fanexperience

data class GenericPromiseResponse(
    val success: Boolean,
)
