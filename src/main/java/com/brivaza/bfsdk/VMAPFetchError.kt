/*
 * Carries an API failure's code and message to VMAPListener.onVMAPError.
 */
package com.brivaza.bfsdk

data class VMAPFetchError(val code: Int, val message: String)
