package app.search

import android.content.Context
import app.resolve.AppItem
import app.resolve.ThemeFinder
import com.sollazo.assistivetouch.R

object IconPackRepository {

    /**
     * The installed icon packs, then one last entry whose packageName is the store search for more
     * packs.
     */
    fun loadIconPacks(context: Context): List<AppItem> =
        ThemeFinder.findThemes(context).values +
            AppItem("market://search?q=Icon+Pack", context.getString(R.string.get_more_icon_packs), null)
}
