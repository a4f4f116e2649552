package com.elritec.fanexperience

import android.app.Application
import androidx.work.Configuration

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
 * It also configures WorkManager (the log uploads), naming its own package as the app's main process.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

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
