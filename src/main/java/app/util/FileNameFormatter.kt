/*
 * Builds the SimpleDateFormat that turns a timestamp into an .mp4 file name from the stored date
 * pattern and an optional prefix.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Locale

object FileNameFormatter {

    fun createFormat(appSettings: AppPreferences, useSuffix: Boolean = false): SimpleDateFormat {
        val sdf: SimpleDateFormat

        val prefix = appSettings.saveFilePrefix

        if (prefix.isNullOrEmpty()) {
            sdf = if (!useSuffix) {
                // Locale.US keeps digits and month names the same on every device locale.
                SimpleDateFormat("${appSettings.fileNameFormat}\'.mp4\'", Locale.US)
            } else {
                SimpleDateFormat("${appSettings.fileNameFormat}\'_trim.mp4\'", Locale.US)
            }
        } else {
            // Single quotes in the prefix are doubled so the pattern keeps them as literal text
            val replacePrefix = prefix.replace("\'", "\'\'")

            sdf = if (!useSuffix) {
                // With prefix cap the name becomes cap_, then the formatted date, then .mp4, or
                // _trim.mp4 when useSuffix is true.
                SimpleDateFormat("\'${replacePrefix}_\'${appSettings.fileNameFormat}\'.mp4\'", Locale.US)
            } else {
                SimpleDateFormat("\'${replacePrefix}_\'${appSettings.fileNameFormat}\'_trim.mp4\'", Locale.US)
            }
        }

        return sdf
    }

}
