/*
 * Builds AlertDialogs through one private factory. Each public form maps its own parameter names
 * onto the title, the message, the OK text, whether Cancel shows and whether the dialog is
 * cancelable. makeDialog then wires the buttons and returns the dialog. Only the builder form sets
 * a button colour and a Cancel action.
 */
package com.renletra.tronsmart.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Confirm dialogs. Every form returns the dialog unshown (the caller shows it): the message, an OK
 * button (the caller's text, else the system's "OK") that closes the dialog and runs the confirm
 * action, and a Cancel button unless the dialog is single-button. The screens call it under several
 * names, each with its own parameter names.
 */
object DialogUtils {

    /** DialogUtils.builder.create(...) */
    val builder = Builder

    object Builder {
        /**
         * Always cancelable; setting singleButton to true drops Cancel.
         */
        fun create(
            context: Context, title: CharSequence?, message: CharSequence?, onPositive: (() -> Unit)?,
            singleButton: Boolean = false, positiveButtonText: CharSequence? = null
        ): Dialog = makeDialog(context, title, message, positiveButtonText, !singleButton, true) { onPositive?.invoke() }
    }

    /** confirmTextColor is a colour value for the OK button; onCancel runs on Cancel. */
    fun builder(
        context: Context, title: CharSequence?, message: CharSequence?, onConfirm: (() -> Unit)?,
        confirmTextColor: Int, singleButton: Boolean, onCancel: (() -> Unit)?
    ): Dialog = makeDialog(context, title, message, null, !singleButton, true, confirmTextColor, onCancel) {
        onConfirm?.invoke()
    }

    /**
     * Cancel always shows in this form. With positiveCancelable false, the back key and outside
     * touches do nothing, so only the buttons close the dialog.
     */
    fun showDialog(
        context: Context, title: CharSequence? = null, content: CharSequence? = null, onConfirm: (() -> Unit)? = null,
        okText: CharSequence? = null, positiveCancelable: Boolean = true
    ): Dialog = makeDialog(context, title, content, okText, true, positiveCancelable) { onConfirm?.invoke() }

    /**
     * message wins over content and confirm over confirmText. With showCancel left false, only OK
     * appears.
     */
    fun create(
        context: Context, title: CharSequence? = null, message: CharSequence? = null, content: CharSequence? = null,
        confirm: CharSequence? = null, confirmText: CharSequence? = null, onConfirm: (() -> Unit)? = null,
        cancelable: Boolean = true, showCancel: Boolean = false
    ): Dialog = makeDialog(context, title, message ?: content, confirm ?: confirmText, showCancel, cancelable) {
        onConfirm?.invoke()
    }

    /**
     * isCancelShow defaults to false, which gives a single OK button.
     */
    fun createDialog(
        context: Context, title: CharSequence? = null, message: CharSequence? = null, isCancelShow: Boolean = false,
        okBtnText: CharSequence? = null, onConfirm: (() -> Unit)? = null
    ): Dialog = makeDialog(context, title, message, okBtnText, isCancelShow, true) { onConfirm?.invoke() }

    /** onConfirm gets the dialog. */
    fun build(
        context: Context, message: CharSequence? = null, content: CharSequence? = null,
        onConfirm: ((Dialog) -> Unit)? = null, cancelable: Boolean = true, confirmText: CharSequence? = null
    ): Dialog = makeDialog(context, null, message ?: content, confirmText, false, cancelable) { onConfirm?.invoke(it) }

    /**
     * simple_text is the OK label; null gives the system's OK.
     */
    fun dialog(
        context: Context, msg: CharSequence? = null, confirmCallback: (() -> Unit)? = null,
        isSingleBtn: Boolean = false, simple_text: CharSequence? = null
    ): Dialog = makeDialog(context, null, msg, simple_text, !isSingleBtn, true) { confirmCallback?.invoke() }

    private fun makeDialog(
        context: Context, title: CharSequence?, message: CharSequence?, okText: CharSequence?, showCancel: Boolean,
        cancelable: Boolean, okTextColor: Int? = null, onCancel: (() -> Unit)? = null, onConfirm: (Dialog) -> Unit
    ): Dialog {
        // A null title or message leaves that part out of the dialog.
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(okText ?: context.getString(android.R.string.ok)) { d, _ -> onConfirm(d as Dialog) }
        if (showCancel) {
            // With no onCancel the button only closes the dialog, since AlertDialog closes after
            // any button click.
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
        }
        val dialog = builder.create()
        // The colour is set in an OnShowListener because AlertDialog creates its buttons only when
        // the dialog is shown. A caller that sets its own OnShowListener replaces this one, and
        // the colour is then not applied.
        okTextColor?.let { color ->
            dialog.setOnShowListener { dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color) }
        }
        return dialog
    }
}
