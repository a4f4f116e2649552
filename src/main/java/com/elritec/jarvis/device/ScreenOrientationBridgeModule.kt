/*
 * A React Native module that lets JavaScript pin the current activity's requested orientation, and
 * that reports the device's physical orientation from the accelerometer as
 * "onSensorOrientationChange" events. The module registers itself for host lifecycle events when
 * it is built; the sensor listener is attached on every host resume and detached on pause, so
 * readings arrive only while the app is in the foreground. lastOrientation is written by the
 * sensor callback and read by emitLastSensorOrientation, so JavaScript can ask for the current
 * value again without waiting for a change.
 */
package com.elritec.jarvis.device

import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class ScreenOrientationBridgeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), LifecycleEventListener, SensorEventListener {

    /**
     * Looked up on the first emit rather than at construction.
     */
    private val eventEmitter by lazy {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * getDefaultSensor returns null on a device without an accelerometer.
     */
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * -1 means no orientation has been seen yet, and it is also what emitLastSensorOrientation
     * sends before the first classified reading.
     */
    private var lastOrientation = -1

    init {
        context.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        return "ScreenOrientationBridgeModule"
    }

    @ReactMethod
    fun lockToPortrait() {
        applyOrientation(SCREEN_ORIENTATION_PORTRAIT)
    }

    @ReactMethod
    fun lockToLandscape() {
        // Either landscape direction, chosen by the sensor, unlike the two fixed-direction locks
        // below.
        applyOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    @ReactMethod
    fun lockToLandscapeLeft() {
        applyOrientation(SCREEN_ORIENTATION_LANDSCAPE)
    }

    @ReactMethod
    fun lockToLandscapeRight() {
        applyOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
    }

    @ReactMethod
    fun unlockToSensor() {
        applyOrientation(SCREEN_ORIENTATION_SENSOR)
    }

    @ReactMethod
    fun unlockToUnspecified() {
        applyOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
    }

    @ReactMethod
    fun emitLastSensorOrientation() {
        // Re-sends the cached value even if it has not changed, unlike onSensorChanged, which only
        // emits on changes.
        eventEmitter.emit("onSensorOrientationChange", lastOrientation)
    }

    private fun applyOrientation(orientation: Int) {
        // Does nothing when no activity is attached to the host.
        currentActivity?.requestedOrientation = orientation
    }

    // RN event emitter requires the following methods to exist
    @ReactMethod
    fun addListener(eventName: String) {}
    @ReactMethod
    fun removeListeners(count: Int) {}

    /**
     * Runs on every resume, paired with the unregister in onHostPause.
     */
    override fun onHostResume() {
        sensorManager.registerListener(this,
            accelerometer ,
            SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onHostPause() {
        try {
            sensorManager.unregisterListener(this)
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onHostDestroy() {
        // After the host is destroyed, no further resume or pause calls reach this module.
        reactApplicationContext?.removeLifecycleEventListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }

        // Gravity dominates one axis when the device is held upright, so the sign of the dominant
        // axis picks the case.
        val xOffset = event.values[0]
        val yOffset = event.values[1]
        // For x=0.3 and y=9.6 the result is 1, and for x=-9.7 and y=0.5 it is 2. A device lying
        // flat, with both axes inside ±5, or a value of exactly ±5, gives -1.
        val orientation = if (xOffset < 5f && xOffset > -5f && yOffset > 5f) {
            1
        } else if (xOffset < -5f && yOffset < 5f && yOffset > -5f) {
            2
        } else if (xOffset < 5f && xOffset > -5f && yOffset < -5f) {
            3
        } else if (xOffset > 5f && yOffset < 5f && yOffset > -5f) {
            4
        } else {
            -1
        }

        // Unclassified readings and repeats are dropped, so JavaScript receives one event for each
        // change.
        if (orientation == -1 || orientation == lastOrientation) {
            return
        }

        lastOrientation = orientation
        eventEmitter.emit("onSensorOrientationChange", orientation)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // NO OP
    }
}
