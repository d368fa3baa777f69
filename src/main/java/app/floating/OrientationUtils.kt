/*
 * Reports whether the context's current configuration orientation is landscape.
 */
package app.floating

import android.content.Context
import android.content.res.Configuration

fun Context.isLandscape() = resources.configuration
    .orientation == Configuration.ORIENTATION_LANDSCAPE
