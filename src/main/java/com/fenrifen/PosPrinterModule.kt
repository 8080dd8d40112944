/*
 * Connects JavaScript print requests to three Android paths. The first is a bound print service
 * that takes raw bytes over a Binder transaction. The second is an RFCOMM socket to a bonded
 * Bluetooth device. The third is the OS print framework, which renders HTML in a WebView. detect
 * and printRaw run on new threads because serviceBinder can block for up to three seconds while a
 * bind completes, while printHtml moves to the UI thread to build its WebView. The cached binder
 * and latch are shared between those worker threads and the main-thread ServiceConnection
 * callbacks, so both are volatile.
 */
package com.fenrifen

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

class PosPrinterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    companion object {
        const val SVC_PKG = "woyou.aidlservice.jiuiv5"
        const val SVC_DESC = "woyou.aidlservice.jiuiv5.IWoyouService"
        const val TX_SEND_RAW = 11 // transaction code for sending raw bytes to the service
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val HINTS = listOf("print", "pos", "woyou", "hanbu", "receipt", "thermal", "escpos", "scan")
    }

    override fun getName(): String = "PosPrinter"

    /**
     * Cached service connection, reused while alive and cleared on disconnect so that the next
     * serviceBinder call binds again.
     */
    @Volatile private var binder: IBinder? = null
    /**
     * A new latch is made for each bind attempt, and onServiceConnected counts it down to release
     * the thread waiting in serviceBinder.
     */
    @Volatile private var latch: CountDownLatch? = null
    // Holds a reference to the WebView used for HTML printing so it is not collected.
    private var keepWebView: WebView? = null

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            binder = b; latch?.countDown()
        }
        override fun onServiceDisconnected(n: ComponentName?) { binder = null }
    }

    private fun installed(pkg: String) =
        try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (e: Exception) { false }

    /**
     * Returns null if the package is missing, the bind is refused, or no connection arrives within
     * three seconds. A late connection still fills binder for the next call. This blocks, so it
     * must stay off the main thread, where connection callbacks are delivered, or the wait would
     * always time out.
     */
    private fun serviceBinder(): IBinder? {
        binder?.let { b -> if (b.isBinderAlive) return b }
        if (!installed(SVC_PKG)) return null
        // The latch is created before binding so that a connection callback arriving right away
        // still finds it to count down.
        latch = CountDownLatch(1)
        val bound = try {
            // BIND_AUTO_CREATE starts the service if it is not running.
            ctx.bindService(Intent(SVC_DESC).setPackage(SVC_PKG), conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) { false }
        if (!bound) return null
        latch?.await(3, TimeUnit.SECONDS)
        return binder
    }

    private fun adapter(): BluetoothAdapter? {
        val m = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return m?.adapter
    }

    /**
     * Below Android 12 there is no runtime BLUETOOTH_CONNECT grant, so access counts as allowed.
     */
    private fun btAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Probe the device for printing capability. */
    @ReactMethod
    fun detect(p: Promise) {
        thread {
            try {
                val r = Arguments.createMap()
                r.putString("manufacturer", Build.MANUFACTURER)
                r.putString("model", Build.MODEL)
                r.putInt("sdk", Build.VERSION.SDK_INT)
                r.putBoolean("service", serviceBinder() != null)
                r.putBoolean("bluetoothPermission", btAllowed())
                r.putBoolean("bluetoothOn", adapter()?.isEnabled == true)

                val bt = Arguments.createArray()
                // bondedDevices is read only when access is allowed, because on Android 12+ it
                // needs BLUETOOTH_CONNECT; otherwise the list stays empty.
                if (btAllowed()) adapter()?.bondedDevices?.forEach { d ->
                    val m = Arguments.createMap()
                    m.putString("name", d.name ?: d.address)
                    m.putString("address", d.address)
                    bt.pushMap(m)
                }
                r.putArray("bluetooth", bt)

                val pk = Arguments.createArray()
                // Keeps package names whose lowercase form contains any hint. For example,
                // a.b.ThermalPrint matches both "thermal" and "print" but is listed once.
                ctx.packageManager.getInstalledPackages(0)
                    .map { it.packageName }
                    .filter { n -> HINTS.any { n.lowercase().contains(it) } }
                    .sorted()
                    .forEach { pk.pushString(it) }
                r.putArray("packages", pk)

                p.resolve(r)
            } catch (e: Exception) {
                p.reject("detect", e.message ?: "Printer detection failed", e)
            }
        }
    }

    /** Print a raw ESC/POS byte array via the chosen method: "service" | "bluetooth". */
    @ReactMethod
    fun printRaw(method: String, address: String?, data: ReadableArray, p: Promise) {
        thread {
            try {
                // Each JS number keeps only its low 8 bits: 27 stays 0x1B, 255 becomes the signed
                // byte -1 (0xFF), and 256 wraps to 0.
                val bytes = ByteArray(data.size()) { data.getInt(it).toByte() }
                when (method) {
                    "service" -> sendService(bytes)
                    "bluetooth" -> sendBluetooth(address ?: throw Exception("Choose the printer's Bluetooth device in Printer settings"), bytes)
                    else -> throw Exception("Unknown print method $method")
                }
                // Resolves with the method name once the bytes have been delivered, not when the
                // paper has printed.
                p.resolve(method)
            } catch (e: Exception) {
                p.reject("print", e.message ?: "Print failed", e)
            }
        }
    }

    private fun sendService(bytes: ByteArray) {
        val b = serviceBinder() ?: throw Exception("Built-in printer service not found on this terminal")
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            // The write order must match what the service reads: interface token, then byte array,
            // then a callback binder, which is null here.
            data.writeInterfaceToken(SVC_DESC)
            data.writeByteArray(bytes)
            data.writeStrongBinder(null) // no callback
            // Flags 0 makes this a blocking call, and readException rethrows any exception the
            // service wrote into the reply, which rejects the Promise.
            b.transact(TX_SEND_RAW, data, reply, 0)
            reply.readException()
        } finally { data.recycle(); reply.recycle() }
    }

    private fun sendBluetooth(addr: String, bytes: ByteArray) {
        // The checks run in this order so the message names the first missing requirement.
        if (!btAllowed()) throw Exception("Allow the Nearby devices permission to print over Bluetooth")
        val a = adapter() ?: throw Exception("This terminal has no Bluetooth")
        if (!a.isEnabled) throw Exception("Turn Bluetooth on to print")
        // A malformed address throws here and rejects the Promise; use closes the socket even if
        // connect or write throws.
        a.getRemoteDevice(addr).createRfcommSocketToServiceRecord(SPP).use { sock ->
            sock.connect()
            sock.outputStream.write(bytes); sock.outputStream.flush()
            // This also delays the printRaw Promise by 1.2 seconds.
            Thread.sleep(1200) // wait before the socket is closed
        }
    }

    /** Print HTML through the OS print framework. Resolves "system" once the job is handed off. */
    @ReactMethod
    fun printHtml(html: String, job: String, p: Promise) {
        val activity = currentActivity
        // With no foreground activity there is no context for the WebView or the print dialog, so
        // the Promise is rejected at once.
        if (activity == null) { p.reject("print", "Open the app to print"); return }
        // A WebView must be created and used on the UI thread.
        activity.runOnUiThread {
            try {
                val wv = WebView(activity)
                wv.webViewClient = object : WebViewClient() {
                    // The print adapter is taken only after the HTML has finished loading.
                    override fun onPageFinished(v: WebView, url: String?) {
                        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        // Sizes are in thousandths of an inch, so 2283 is about 58 mm wide and
                        // 11000 about 279 mm tall; no margins lets content use the full roll
                        // width.
                        val attrs = PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize("GP58", "58 mm roll", 2283, 11000))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
                        pm.print(job, v.createPrintDocumentAdapter(job), attrs)
                        // The Promise resolves as soon as PrintManager has the job, before the
                        // user confirms or anything prints.
                        keepWebView = null
                        p.resolve("system")
                    }
                }
                // Set before loading so the view stays reachable until onPageFinished.
                keepWebView = wv
                // With a null base URL the page loads as about:blank, so relative resource paths
                // in the HTML resolve to nothing.
                wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            } catch (e: Exception) { p.reject("print", e.message ?: "Print failed", e) }
        }
    }
}
