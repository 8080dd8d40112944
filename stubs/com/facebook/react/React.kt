// Stand-ins for React Native's activity delegate and host: the real ones need native libraries that
// no JVM loads. On start, the delegate hands the activity to the host, which creates its packages'
// native modules and keeps them by name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
    fun onCreate() = (activity.application as ReactApplication).reactNativeHost.start(activity)
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
    fun createNativeModules(c: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(c: ReactApplicationContext): List<ViewManager<*, *>>
}

abstract class ReactNativeHost protected constructor(private val application: Application) {
    private val modules = HashMap<String, NativeModule>()
    private var context: ReactApplicationContext? = null

    protected abstract fun getPackages(): List<ReactPackage>

    fun start(activity: Activity) {
        val c = context ?: ReactApplicationContext(application).also { c ->
            context = c
            getPackages().forEach { p -> p.createNativeModules(c).forEach { modules[it.getName()] = it } }
        }
        c.currentActivity = activity
    }

    /** The module that JavaScript reaches under that name; null before the host has started. */
    fun getNativeModule(name: String): NativeModule? = modules[name]
}
