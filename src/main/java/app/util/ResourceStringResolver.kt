package app.util

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes

/**
 * Provide utility functions for resolving localized strings from resources.
 * */
object ResourceStringResolver {

    /**
     * The given resources take precedence, for example another locale's. With null, the context's
     * own are used.
     */
    fun getResourceString(
        context: Context,
        resources: Resources?,
        @StringRes resId: Int
    ): String {
        return resources?.getString(resId) ?: context.getString(resId)
    }

}
