/*
 * Collects installed activities that answer theme-pack intents, keyed by package name. Two passes
 * run: one over the listed actions on a plain intent, then one over the listed categories on an
 * `ACTION_MAIN` intent. A package matching several queries keeps only the `AppItem` from its last
 * match.
 */
package app.resolve

import android.content.Context
import android.content.Intent

import java.util.HashMap

object ThemeFinder {
    private val ACTION_THEMES = arrayOf(
        "org.adw.launcher.THEMES",
        "com.gau.go.launcherex.theme"
    )
    private val CATEGORY_THEMES = arrayOf(
        "com.fede.launcher.THEME_ICONPACK",
        "com.anddoes.launcher.THEME",
        "com.teslacoilsw.launcher.THEME"
    )

    fun findThemes(context: Context): Map<String, AppItem> {
        val intent = Intent()
        val themeApps = HashMap<String, AppItem>()
        val pm = context.packageManager
        for (action in ACTION_THEMES) {
            intent.action = action
            for (info in pm.queryIntentActivities(intent, 0)) {
                val app = AppItem(info, pm)
                val packageName = info.activityInfo.packageName
                // A later match for the same package replaces the earlier entry.
                themeApps[packageName] = app
            }
        }
        val tempCategory = Intent(Intent.ACTION_MAIN)
        for (category in CATEGORY_THEMES) {
            tempCategory.addCategory(category)
            for (info in pm.queryIntentActivities(tempCategory, 0)) {
                val app = AppItem(info, pm)
                val packageName = info.activityInfo.packageName
                themeApps[packageName] = app
            }
            // Removing the category keeps each query to exactly one category, since `tempCategory`
            // is reused.
            tempCategory.removeCategory(category)
        }
        return themeApps
    }
}
