/*
 * Lets JavaScript fetch data from native code by key. fetchDataFromNative looks up a resolver
 * registered under the key in BrownfieldReact.shared and rejects the promise at once if there is
 * none. Otherwise it runs the resolver on the io scheduler, passing the JavaScript inputs
 * converted to a HashMap. A non-null result resolves the promise as Gson JSON, and null rejects
 * it. Pending work is held in a CompositeDisposable that is cleared on instance destroy.
 */
package com.elritec.jarvis.brownfield

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class BrownfieldPromisesBridgeModule : BaseJavaModule() {

    companion object {
        const val NAME = "BrownfieldPromisesBridgeModule"
    }

    private val disposables: CompositeDisposable = CompositeDisposable()

    internal val gson = Gson()

    @SuppressWarnings("unused")
    @ReactMethod
    fun fetchDataFromNative(key: String, inputs: ReadableMap, promise: Promise) {
        val resolver = BrownfieldReact.shared.getPromiseResolver(key)

        if (resolver == null) {
            promise.reject(IllegalArgumentException("No PromiseResolver registered for key '$key'"))
        } else {
            // Wrapping the promise in Observable.just moves the resolver call off the calling
            // thread onto the io scheduler.
            disposables.add(Observable.just(promise).observeOn(Schedulers.io()).subscribe { p ->
                val inputMap = inputs.toHashMap()
                val resolved = resolver(inputMap)
                if (resolved != null) {
                    p.resolve(gson.toJson(resolved)) // result is sent to JS as a JSON string
                } else {
                    p.reject(NullPointerException("PromiseResolver for key '$key' returned null"))
                }
            })
        }
    }

    override fun onCatalystInstanceDestroy() {
        // Disposing pending subscriptions stops queued resolver runs from touching promises after
        // teardown.
        disposables.clear()
        super.onCatalystInstanceDestroy()
    }

    override fun getName(): String {
        return NAME
    }
}
