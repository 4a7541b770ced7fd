/*
 * Shows short toasts from a string resource or plain text. It resolves an application context, and
 * when called off the main thread it posts the show to the main thread.
 */
package com.renletra.tronsmart.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.renletra.tronsmart.App

/**
 * Short toasts. They use the application context, so a finishing screen can still show one, and are
 * always shown on the main thread (several callers sit in Bluetooth callbacks).
 */
object ToastUtils {

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(context: Context?, @StringRes resId: Int) {
        val ctx = appContext(context)
        // The resource text is resolved on the calling thread, before any posting.
        showText(ctx, ctx.getString(resId))
    }

    fun showToast(context: Context?, @StringRes resId: Int) = show(context, resId)

    fun showMessage(text: CharSequence?) = showText(appContext(null), text)

    fun showText(text: CharSequence?) = showText(appContext(null), text)

    /**
     * A null context falls back to App.getContext().
     */
    private fun appContext(context: Context?): Context = context?.applicationContext ?: App.getContext()

    private fun showText(context: Context, text: CharSequence?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        } else {
            // A posted toast appears after the main thread finishes its current work.
            mainHandler.post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
        }
    }
}

fun Context.toast(@StringRes resId: Int) = ToastUtils.show(this, resId)

fun Context.showToast(@StringRes resId: Int) = ToastUtils.show(this, resId)
