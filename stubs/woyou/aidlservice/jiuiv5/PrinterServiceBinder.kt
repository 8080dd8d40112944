// Stand-in for the terminal's built-in print service, another app on the device: its binder takes
// raw ESC/POS bytes (transaction 11) and keeps them.
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.Parcel
import java.io.ByteArrayOutputStream

class PrinterServiceBinder : Binder() {
    private val bytes = ByteArrayOutputStream()

    @Synchronized fun received(): ByteArray = bytes.toByteArray()

    @Synchronized override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 11) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("woyou.aidlservice.jiuiv5.IWoyouService")
        bytes.write(data.createByteArray()!!)
        data.readStrongBinder() // the callback, null where the caller wants none
        reply?.writeNoException()
        return true
    }
}
