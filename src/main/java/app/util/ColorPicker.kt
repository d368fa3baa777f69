package app.util

import android.app.Activity
import android.widget.TextView
import com.sollazo.assistivetouch.R

/**
 * The change-log dialog of the settings screen; its text takes the colour of the button that
 * opened it.
 */
object ColorPicker {

    fun show(activity: Activity, currentTextColor: Int) {
        val view = activity.layoutInflater.inflate(R.layout.change_log, null) as TextView
        view.setTextColor(currentTextColor)

        activity.createAlertDialogBuilder()
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
