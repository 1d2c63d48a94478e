/*
 * Shows a spinner dialog the user cannot dismiss. The caller keeps the dialog and passes it to
 * hide, which ignores null or already closed dialogs.
 */
package com.pritanor.android.inbox.carousel

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

object ProgressDialogHelper {
    fun show(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(message)
            .setView(ProgressBar(context))
            .setCancelable(false)
            .show()

    fun hide(dialog: AlertDialog?) {
        if (dialog?.isShowing == true) dialog.dismiss()
    }
}
