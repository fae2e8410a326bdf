// Stand-in for PromptDialog (me.leefeng.promptlibrary is not served here): a plain dialog that
// shows the loading text.
package me.leefeng.promptlibrary

import android.app.Activity
import android.app.AlertDialog

class PromptDialog(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun showLoading(text: String) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity).setMessage(text).setCancelable(false).show()
    }

    fun dismissImmediately() {
        dialog?.dismiss()
        dialog = null
    }
}
