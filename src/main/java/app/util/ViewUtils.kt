package app.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.view.View
import java.util.Locale
import java.util.concurrent.TimeUnit

object ViewUtils {

    fun sendCloseSystemDialogs(context: Context) {
        context.sendBroadcast(
            Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        )
    }

    fun dpToPx(dp: Float): Float {
        // Uses the system display density, not the density of any particular context.
        return dp * Resources.getSystem().displayMetrics.density
    }

    /**
     * Hours are not wrapped at 24 and leftover milliseconds are dropped. For example, 3,725,000 ms
     * gives "01:02:05".
     */
    fun formatDuration(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        val hour = seconds / 60 / 60
        val minute = (seconds - hour * 3600) / 60
        val second = seconds - minute * 60 - 3600 * hour
        return String.format(
            Locale.getDefault(),
            "%02d:%02d:%02d",
            hour,
            minute,
            second
        )
    }

    /**
     * Set the alpha of a specified view.
     *
     * @param view The view to set alpha
     * @param alpha alpha value in percent apply to view
     */
    fun setViewAlpha(view: View, alpha: Int) {
        // alpha is a percentage, so 50 animates to 0.5.
        view.animate().alpha(0.01F * alpha).start()
    }

    /**
     * Formats a time in milliseconds to minutes-seconds format.
     *
     * @param milli time in milliseconds
     * @return formatted string in minutes-seconds format.
     */
    fun formatMinutesSeconds(milli: Long): String {
        val units = TimeUnit.MILLISECONDS
        val minutes = units.toMinutes(milli)
        // Minutes are not folded into hours: 125,000 ms gives "02:05", and 3,725,000 ms gives
        // "62:05".
        val seconds = units.toSeconds(milli) - TimeUnit.MINUTES.toSeconds(units.toMinutes(milli))
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }
}
