package com.elritec.fanexperience

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.elritec.jarvis.JarvisReactPackage
import com.elritec.jarvis.bundle.BundleOverride
import com.elritec.jarvis.client.JarvisClientUtil
import com.elritec.jarvis.vcloud.VCloudPlayerReactPackage

import org.devio.rn.splashscreen.SplashScreenReactPackage

/**
 * Hosts React Native (old architecture). Bundle file, bundle asset and developer support follow
 * JarvisClientUtil; without a bundle path from it, a bundle bundled under override-bundle/ wins.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = JarvisClientUtil.useDeveloperSupport

        override fun getPackages(): List<ReactPackage> = listOf(
            MainReactPackage(),
            SplashScreenReactPackage(),
            JarvisReactPackage(),
            VCloudPlayerReactPackage(),
        )

        override fun getJSBundleFile(): String? =
            JarvisClientUtil.JSBundleFile ?: BundleOverride().getJSBundleFile(assets, filesDir)

        override fun getBundleAssetName(): String? = JarvisClientUtil.bundleAssetName ?: super.getBundleAssetName()
    }
}
