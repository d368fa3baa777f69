package app.panel

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

data class AppInfo(
    var id: Int = -1,
    var appType: Int = 0,
    var panelNumber: Int = 1,
    var positionOnPanel: Int = -1,
    var appName: String? = null,
    var packageName: String? = null,
    var activityName: String? = null,
    var icon: Drawable? = null
) {

    /**
     * Declared in the body, so iconResId and launchIntent are left out of equals, hashCode, copy
     * and toString.
     */
    var iconResId = 0
    var launchIntent: Intent? = null

    /**
     * Replaces any earlier launchIntent.
     */
    fun buildLaunchIntent(className: ComponentName, flags: Int) {
        launchIntent = Intent(Intent.ACTION_MAIN)
        launchIntent!!.addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent!!.component = className
        launchIntent!!.flags = flags
    }
}
