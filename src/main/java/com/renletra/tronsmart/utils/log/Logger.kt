/*
 * Routes every log form to one writer, which picks the priority, substitutes the default tag and
 * swallows RuntimeExceptions from android.util.Log.
 */
package com.renletra.tronsmart.utils.log

import android.util.Log

/**
 * The app's log: every form writes to android.util.Log. A null tag falls back to DEFAULT_TAG (fragments
 * pass their nullable tag), and the message may be any object (StringBuilders are passed too).
 */
object Logger {

    private const val DEFAULT_TAG = "App"

    @JvmStatic
    fun d(tag: String?, msg: Any?) = write(Log.DEBUG, tag, msg)

    @JvmStatic
    fun debug(tag: String?, msg: Any?) = write(Log.DEBUG, tag, msg)

    @JvmStatic
    fun debug(msg: Any?) = write(Log.DEBUG, null, msg)

    @JvmStatic
    fun i(tag: String?, msg: Any?) = write(Log.INFO, tag, msg)

    @JvmStatic
    fun info(tag: String?, msg: Any?) = write(Log.INFO, tag, msg)

    /**
     * log is an alias at DEBUG priority, not a separate level.
     */
    @JvmStatic
    fun log(tag: String?, msg: Any?) = write(Log.DEBUG, tag, msg)

    @JvmStatic
    fun log(msg: Any?) = write(Log.DEBUG, null, msg)

    /**
     * error has no tag form, so it always logs under DEFAULT_TAG.
     */
    @JvmStatic
    fun error(msg: Any?) = write(Log.ERROR, null, msg)

    private fun write(priority: Int, tag: String?, msg: Any?) {
        try {
            // Calling toString on a null msg gives the text "null", so Log.println always receives
            // a message.
            Log.println(priority, tag ?: DEFAULT_TAG, msg.toString())
        } catch (ignored: RuntimeException) {
            // logging must never break the caller
        }
    }
}

fun log(tag: String?, msg: Any?) = Logger.log(tag, msg)

fun logDebug(tag: String?, msg: Any?) = Logger.debug(tag, msg)
