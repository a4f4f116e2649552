package com.brivaza.bfsdk.livedata

import androidx.lifecycle.MutableLiveData

import java.util.LinkedList
import java.util.Queue

/*
*
* Use this when you're setting data before a LifecycleOwner is attached and it is essential that the data is delivered
*
* When the LifecycleOwner is attached(onActive is triggered) all the data will be emitted as MutableLiveData.
* */
class ActiveMutableLiveData<T> : MutableLiveData<T>() {

    private val values: Queue<T> = LinkedList()

    private var isActive = false

    override fun onActive() {
        isActive = true
        // Replays queued values in order, one setValue each. Null values are skipped because
        // poll()?.let ignores them.
        while (!values.isNullOrEmpty()) {
            values.poll()?.let {
                setValue(it)
            }
        }
    }

    /**
     * While inactive, values queue up instead of replacing each other, so none is lost.
     */
    override fun setValue(value: T) {
        if (isActive) super.setValue(value) else values.add(value)

    }

    override fun onInactive() {
        isActive = false
    }
}
