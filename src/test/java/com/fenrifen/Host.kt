package com.fenrifen

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.IBinder
import android.os.Looper
import android.webkit.WebView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part, which Android, the device and the JavaScript app play: for the example and tests.

val app get() = RuntimeEnvironment.getApplication()
val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun printer(a: MainActivity) = (a.application as ReactApplication).reactNativeHost.getNativeModule("PosPrinter") as PosPrinterModule

/** The Nearby devices grant, Bluetooth on or off, and bonded printers: address to name. */
fun bluetooth(granted: Boolean, on: Boolean, vararg printers: Pair<String, String?>) {
    if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(on)
    shadowOf(adapter).setBondedDevices(printers.map { (a, n) -> adapter.getRemoteDevice(a).also { shadowOf(it).setName(n) } }.toSet())
}

/** What the printer at that address received over its socket. */
fun received(address: String): ByteArray =
    shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(PosPrinterModule.SPP)).outputStreamSink.let { it.readNBytes(it.available()) }

fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

/** Installs the built-in print service and answers the module's bind intent with that binder. */
fun installService(service: IBinder) {
    install(PosPrinterModule.SVC_PKG)
    val intent = Intent(PosPrinterModule.SVC_DESC).setPackage(PosPrinterModule.SVC_PKG)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(PosPrinterModule.SVC_PKG, "Service"), service)
}

fun bytes(vararg values: Int) = WritableArray().apply { values.forEach { add(it) } }

/** The module's WebView finishes its page, which Robolectric never does by itself. */
fun finishPage(module: PosPrinterModule): WebView {
    val field = PosPrinterModule::class.java.getDeclaredField("keepWebView").apply { isAccessible = true }
    return (field.get(module) as WebView).also { shadowOf(it).webViewClient.onPageFinished(it, null) }
}

class JsPromise : Promise {
    @Volatile var value: Any? = null
    @Volatile var error: String? = null
    @Volatile var settled = false

    override fun resolve(value: Any?) { this.value = value; settled = true }
    override fun reject(code: String, message: String) { error = message; settled = true }
    override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)

    /** Idles the main looper, where the bind callback arrives, until settled or 10 s have passed. */
    fun await(): JsPromise {
        val end = System.currentTimeMillis() + 10_000
        while (!settled && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return this
    }

    override fun toString() = if (error != null) "rejected \"$error\"" else "resolved $value"
}

fun call(f: (JsPromise) -> Unit) = JsPromise().also(f).await()
