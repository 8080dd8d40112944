/*
 * Checks the PosPrinter native module under Robolectric: each test sets up Bluetooth, packages or
 * a bound print service, calls the module with a JsPromise and asserts the outcome and the bytes
 * delivered. JUnit makes a new instance per test, so each launches its own activity.
 */
package com.fenrifen

import android.os.Binder
import android.os.Parcel
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.PrinterServiceBinder

@RunWith(RobolectricTestRunner::class)
class PosPrinterTest {
    private val activity = launch()
    /**
     * Must follow launch, since the host fills its module map only when the activity starts;
     * before that the lookup is null and the cast throws.
     */
    private val printer = printer(activity)
    private val bt = "00:11:22:33:44:55"

    @Test
    fun startHandsTheComponentToReactAndRegistersTheModule() {
        assertEquals("FenriFen", activity.reactActivityDelegate.mainComponentName)
        assertSame(activity, printer.currentActivity)
    }

    @Test
    fun detectReportsBondedPrintersBluetoothAndHintedPackagesSorted() {
        bluetooth(true, true, bt to "RPP02N", "66:77:88:99:AA:BB" to null)
        listOf("com.zebra.Thermal", "org.other.app", "com.acme.pos").forEach(::install)
        // The unnamed device comes back with its address as its name, and org.other.app is left
        // out while com.acme.pos precedes com.zebra.Thermal.
        val r = call { printer.detect(it) }.value as Map<*, *>
        assertEquals(setOf(mapOf("name" to "RPP02N", "address" to bt), mapOf("name" to "66:77:88:99:AA:BB", "address" to "66:77:88:99:AA:BB")),
            (r["bluetooth"] as List<*>).toSet())
        assertEquals(listOf(true, true, false), listOf(r["bluetoothPermission"], r["bluetoothOn"], r["service"]))
        assertEquals(listOf("com.acme.pos", "com.zebra.Thermal"), r["packages"])
    }

    @Test
    fun bluetoothPrintSendsEachValueKeptToItsLowEightBits() {
        bluetooth(true, true, bt to "RPP02N")
        assertEquals("bluetooth", call { printer.printRaw("bluetooth", bt, bytes(27, 64, 200, 256, -1), it) }.value)
        // Traced: 200 becomes -56 (200 - 256), 256 becomes 0 and -1 stays -1 as a signed byte,
        // while 27 and 64 pass unchanged.
        assertArrayEquals(byteArrayOf(27, 64, -56, 0, -1), received(bt))
    }

    @Test
    fun servicePrintReachesTheBuiltInService() {
        // With no service package installed there is nothing to bind, so this rejects; after
        // installService the same call resolves and detect reports the service.
        assertEquals("Built-in printer service not found on this terminal", call { printer.printRaw("service", null, bytes(27), it) }.error)
        val service = PrinterServiceBinder().also(::installService)
        assertEquals("service", call { printer.printRaw("service", null, bytes(27, 200, 256), it) }.value)
        assertArrayEquals(byteArrayOf(27, -56, 0), service.received())
        assertEquals(true, (call { printer.detect(it) }.value as Map<*, *>)["service"])
    }

    @Test
    fun anErrorTheServiceRepliesRejects() {
        // Every transaction writes an exception into the reply, and the module rejects with that
        // exception's message.
        installService(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                true.also { reply!!.writeException(IllegalStateException("Out of paper")) }
        })
        assertEquals("Out of paper", call { printer.printRaw("service", null, bytes(27), it) }.error)
    }

    @Test
    fun printRawRejectsWithTheModulesOwnMessages() {
        bluetooth(false, true, bt to "RPP02N")
        val denied = call { printer.printRaw("bluetooth", bt, bytes(27), it) }.error
        assertEquals("Allow the Nearby devices permission to print over Bluetooth", denied)
        val r = call { printer.detect(it) }.value as Map<*, *>
        assertEquals(listOf(false, emptyList<Any>()), listOf(r["bluetoothPermission"], r["bluetooth"]))
        bluetooth(true, false)
        assertEquals("Turn Bluetooth on to print", call { printer.printRaw("bluetooth", bt, bytes(27), it) }.error)
        // Bluetooth is still off, yet the null address is what gets reported, so the address check
        // comes first.
        val noAddress = call { printer.printRaw("bluetooth", null, bytes(27), it) }.error
        assertEquals("Choose the printer's Bluetooth device in Printer settings", noAddress)
        assertEquals("Unknown print method usb", call { printer.printRaw("usb", null, bytes(27), it) }.error)
    }

    @Test
    fun printHtmlLoadsThePageAndResolvesOnceItHasFinished() {
        // The promise stays open after the call and settles only once the WebView's page-finished
        // callback runs.
        val p = JsPromise().also { printer.printHtml("<p>Total</p>", "Receipt", it) }
        assertFalse(p.settled)
        assertEquals("<p>Total</p>", shadowOf(finishPage(printer)).lastLoadDataWithBaseURL.data)
        assertEquals("system", p.await().value)
    }

    @Test
    fun printHtmlRejectsWithoutACurrentActivity() {
        // Built straight from the package with a context no host has started, so its current
        // activity is null.
        val module = PosPrinterPackage().createNativeModules(ReactApplicationContext(app))[0] as PosPrinterModule
        assertEquals("Open the app to print", call { module.printHtml("<p/>", "Receipt", it) }.error)
    }
}
