// Stand-in for Expo's ReactActivityDelegateWrapper (expo-modules-core), which can't be had here:
// it hands every call to the delegate it wraps. The delegate's protected members are reached by
// reflection, as they can't be called from another package.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.PermissionListener
import java.lang.reflect.InvocationTargetException

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {

    private fun call(name: String, vararg args: Any?): Any? = try {
        ReactActivityDelegate::class.java.declaredMethods
            .first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }
            .invoke(delegate, *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    override fun getLaunchOptions(): Bundle? = call("getLaunchOptions") as Bundle?
    override fun createRootView(): ReactRootView = call("createRootView") as ReactRootView
    override fun getReactNativeHost(): ReactNativeHost = call("getReactNativeHost") as ReactNativeHost
    override fun getReactInstanceManager() = delegate.reactInstanceManager
    override fun getMainComponentName(): String? = delegate.mainComponentName
    /**
     * Here each lifecycle call goes only to the wrapped delegate, unlike Expo's wrapper, which
     * also notifies the Expo packages' activity lifecycle listeners on create, resume, pause,
     * destroy, new intent and back press.
     */
    override fun onCreate(savedInstanceState: Bundle?) { call("onCreate", savedInstanceState) }
    override fun loadApp(appKey: String?) { call("loadApp", appKey) }
    override fun onPause() { call("onPause") }
    override fun onResume() { call("onResume") }
    override fun onDestroy() { call("onDestroy") }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = delegate.onActivityResult(requestCode, resultCode, data)
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = delegate.onKeyDown(keyCode, event)
    override fun onKeyUp(keyCode: Int, event: KeyEvent?) = delegate.onKeyUp(keyCode, event)
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) = delegate.onKeyLongPress(keyCode, event)
    override fun onBackPressed() = delegate.onBackPressed()
    override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)
    override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
    override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)
    override fun requestPermissions(permissions: Array<out String>?, requestCode: Int, listener: PermissionListener?) =
        delegate.requestPermissions(permissions, requestCode, listener)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) =
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    override fun isFabricEnabled(): Boolean = call("isFabricEnabled") as Boolean
}
