package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.sollazo.assistivetouch.R

class AppShareHelper(private val context: Context) {

    companion object {

        /**
         * Get the version name of this app.
         *
         * @param context The context from which the package info is retrieved.
         * */
        fun getVersionName(context: Context): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                // Since its own android package, this should never happen.
                ""
            }
        }

    }

    /**
     * Open a browser window and navigate to the author's google play page.
     * */
    fun openDeveloperPage() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
        context.startActivity(intent)
    }

    /**
     * Open a browser window and navigate to an app's google play page so that it can be viewed or
     * installed.
     * */
    fun openStoreListing(appPackageName: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The market scheme hands the listing to an installed store app rather than a browser;
        // without a store app the web listing opens instead.
        intent.data = Uri.parse("market://details?id=$appPackageName")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
            context.startActivity(intent)
        }
    }

    /**
     * Share the app with other applications.
     * */
    fun shareApp(packageName: String) {

        val appUrl = "https://play.google.com/store/apps/details?id=$packageName"

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // The app name becomes the subject for targets that use one, such as mail.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.app_name))
        shareIntent.putExtra(Intent.EXTRA_TEXT, appUrl)
        context.startActivity(Intent.createChooser(shareIntent, "Share App Via"))
    }

}
