package com.elritec.fanexperience

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.elritec.rn.detoxcontext.DetoxContext

import expo.modules.ReactActivityDelegateWrapper

import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Register the brownfield promise resolvers before React starts
        FanBrownfieldEvents.setup(this)

        SplashScreen.show(this)
        // Passing null stops the superclass from restoring saved instance state.
        super.onCreate(null)
    }

    /**
     * Releases the resolvers registered in onCreate so a recreated activity does not keep the old
     * ones.
     */
    override fun onDestroy() {
        FanBrownfieldEvents.destroy()
        super.onDestroy()
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this, false, object : DefaultReactActivityDelegate(
                this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {
                // The returned bundle becomes the root component's initial props, built by
                // DetoxContext from the launching intent.
                override fun getLaunchOptions(): Bundle? {
                    return DetoxContext.processLaunchArgs(intent)
                }

            })
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"
}
