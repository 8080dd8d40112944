/*
 * Runs one pass through the module and prints each result instead of asserting: detect, the same
 * receipt over Bluetooth and to the built-in service, then an HTML print.
 */
package com.fenrifen

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import woyou.aidlservice.jiuiv5.PrinterServiceBinder

/** The start: launches the app and calls the module as the JavaScript app would. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = launch()
        val printer = printer(activity)
        println("Started ${activity.reactActivityDelegate.mainComponentName}, module ${printer.getName()}")
        bluetooth(true, true, "00:11:22:33:44:55" to "RPP02N", "66:77:88:99:AA:BB" to null)
        val service = PrinterServiceBinder().also(::installService)
        println("detect: " + call { printer.detect(it) })

        // Text enters as its character codes, all below 128 here, so keeping low eight bits leaves
        // them unchanged.
        val receipt = bytes(27, 64, *"FenriFen\nTotal 12.50\n\n".map { it.code }.toIntArray(), 29, 86, 0)
        val bt = call { printer.printRaw("bluetooth", "00:11:22:33:44:55", receipt, it) }
        println("printRaw bluetooth: $bt; printer received ${received("00:11:22:33:44:55").contentToString()}")
        val sv = call { printer.printRaw("service", null, receipt, it) }
        println("printRaw service: $sv; service received ${service.received().contentToString()}")

        val html = JsPromise().also { printer.printHtml("<h3>FenriFen</h3><p>Total 12.50</p>", "Receipt", it) }
        // Without this, await idles for its full 10 s and returns unsettled, printing "resolved
        // null".
        finishPage(printer)
        println("printHtml: " + html.await())
    }
}
