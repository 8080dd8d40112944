// Stand-ins for React Native's bridge: the real one needs native libraries that no JVM loads. Maps
// and arrays are plain ones that keep what is put in them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.TreeMap

interface NativeModule {
    fun getName(): String
}

/** Marks a method that JavaScript may call. */
annotation class ReactMethod

/** The application's context, with the activity that the host last started. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    @Volatile var currentActivity: Activity? = null
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity? get() = context.currentActivity
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String)
    fun reject(code: String, message: String, throwable: Throwable?)
}

interface ReadableArray {
    fun size(): Int
    fun getInt(index: Int): Int
}

class WritableMap : TreeMap<String, Any?>() {
    fun putString(key: String, value: String?) = put(key, value)
    fun putInt(key: String, value: Int) = put(key, value)
    fun putBoolean(key: String, value: Boolean) = put(key, value)
    fun putArray(key: String, value: WritableArray) = put(key, value)
}

object Arguments {
    fun createMap() = WritableMap()
    fun createArray() = WritableArray()
}
