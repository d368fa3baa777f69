/*
 * Holds an app's package name, icon and label, either loaded from a ResolveInfo through
 * PackageManager or passed in directly.
 */
package app.resolve

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

class AppItem {

    val packageName: String?
    val icon: Drawable?
    val label: CharSequence?

    constructor(resolveInfo: ResolveInfo, packageManager: PackageManager) {
        // Icon and label are loaded once, when the object is built, and not refreshed afterwards.
        this.packageName = resolveInfo.activityInfo.packageName
        this.icon = resolveInfo.loadIcon(packageManager)
        this.label = resolveInfo.loadLabel(packageManager)
    }

    constructor(packageName: String, label: CharSequence, icon: Drawable?) {
        this.packageName = packageName
        this.label = label
        this.icon = icon
    }
}
