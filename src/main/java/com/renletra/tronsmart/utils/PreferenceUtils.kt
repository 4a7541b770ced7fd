/*
 * Reads ints from, and writes typed values to, a private SharedPreferences file named on each
 * call.
 */
package com.renletra.tronsmart.utils

import android.content.Context
import com.google.gson.Gson

/** Values in a named SharedPreferences file. */
object PreferenceUtils {

    /**
     * Returns defValue when the key is absent.
     */
    fun getInt(context: Context, fileName: String, key: String, defValue: Int): Int =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(key, defValue)

    /** Stored according to the value's type; null removes the key; any other object is saved as JSON. */
    fun put(context: Context, fileName: String, key: String, value: Any?) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        // Each type goes through its own setter, so a later read must use the matching getter;
        // getInt on a stored String throws ClassCastException.
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, Gson().toJson(value))
        }
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        editor.apply()
    }
}
