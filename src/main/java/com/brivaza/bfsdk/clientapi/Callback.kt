package com.brivaza.bfsdk.clientapi

/**
 * Result of an asynchronous call: exactly one of the two is called.
 */
interface Callback<T, E> {
    fun onSuccess(result: T)
    fun onFailure(t: E)
}
