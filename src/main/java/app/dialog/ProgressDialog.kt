package app.dialog

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sollazo.assistivetouch.R

/**
 * Dialog builder for a horizontal progress bar (layout progress_horizontal_dialog). It keeps the
 * dialog it creates, so the dialog can be dismissed and its bar advanced through this object.
 */
class ProgressDialog(context: Context) : MaterialAlertDialogBuilder(context) {

    private var dialog: AlertDialog? = null
    private var progressView: View? = null
    private var max = 0

    fun setMax(max: Int): ProgressDialog {
        this.max = max
        return this
    }

    override fun setView(view: View?): ProgressDialog {
        progressView = view
        super.setView(view)
        return this
    }

    override fun create(): AlertDialog {
        progressView?.findViewById<ProgressBar>(R.id.progressHorizontal)?.max = max
        return super.create().also { dialog = it }
    }

    fun publishProgress() {
        progressView?.findViewById<ProgressBar>(R.id.progressHorizontal)?.incrementProgressBy(1)
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        fun create(context: Context) = ProgressDialog(context)
    }
}
