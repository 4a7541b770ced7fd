/*
 * Converts between byte arrays and hex text for the device protocols. Every encoder name routes to
 * toHexString and every decoder name to hexToByteArray, so a change to either reaches all callers.
 */
package com.renletra.tronsmart.utils

/**
 * Hex conversions for the device protocols. Every byte-array encoder gives the same text: upper-case
 * hex, two digits per byte, no separators (callers compare it with strings such as "8D" or "FFA2").
 */
object ByteUtils {

    fun toHexString(bytes: ByteArray?): String {
        // A null array gives empty text rather than an exception.
        if (bytes == null) return ""
        // Each byte takes two characters, so the builder never has to grow.
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF reads the byte as unsigned: -1 becomes 255 and prints as FF, not
            // FFFFFFFF.
            sb.append(String.format("%02X", b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    fun bytes2HexString(bytes: ByteArray?) = toHexString(bytes)

    fun bytesToHex(bytes: ByteArray?) = toHexString(bytes)

    fun bytesToHexString(bytes: ByteArray?) = toHexString(bytes)

    fun byteArrayToHex(bytes: ByteArray?) = toHexString(bytes)

    fun toHex(bytes: ByteArray?) = toHexString(bytes)

    fun bytesToString(bytes: ByteArray?) = toHexString(bytes)

    /**
     * Hex text to bytes: spaces are ignored, case does not matter, and an odd length is read with a
     * leading "0" ("1" gives 0x01).
     */
    fun hexToByteArray(hex: String?): ByteArray {
        var s = hex?.replace(" ", "") ?: return ByteArray(0)
        if (s.length % 2 != 0) s = "0$s"
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            // Each pair is parsed as 0 to 255 and then narrowed to a byte, so "FF" gives -1. A
            // non-hex pair such as "G1" throws NumberFormatException.
            out[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    fun hexString2Bytes(hex: String?) = hexToByteArray(hex)

    fun toBytes(hex: String?) = hexToByteArray(hex)

    /** Hex text to a number, e.g. "0834" gives 2100. */
    fun hexToInt(hex: String): Int = hex.trim().toInt(16)

    fun hexString2Int(hex: String) = hexToInt(hex)
}

/** One byte as two upper-case hex digits, e.g. the frame length byte. */
fun toHex(value: Int): String = String.format("%02X", value and 0xFF)
