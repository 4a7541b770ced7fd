// Stand-in for the Actions SPP SDK's utilities under the obfuscated name the app calls: a(tag, buffer) logs
// the buffer as hex.
package c.a.b.c

import android.util.Log

object a_2 {
    fun a(tag: String, buffer: ByteArray) {
        Log.d(tag, buffer.joinToString(" ") { "%02X".format(it) })
    }
}
