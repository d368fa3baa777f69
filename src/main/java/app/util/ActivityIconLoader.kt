/*
 * Resolves the icon of one particular activity, rather than the whole app, by resolving an
 * explicit component intent.
 */
package app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import app.panel.AppInfo

object ActivityIconLoader {
    fun getActivityIcon(context: Context, appInfo: AppInfo): Drawable? {
        val pm = context.packageManager

        val launchIntent = Intent()
        // Both names must be non-null, or the !! operators throw NullPointerException.
        launchIntent.component = ComponentName(appInfo.packageName!!, appInfo.activityName!!)
        val componentInfo = pm.resolveActivity(launchIntent, 0)

        // Null when no installed activity matches the component.
        return componentInfo?.loadIcon(pm)
    }
}
