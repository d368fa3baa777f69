/*
 * Supplies fast-scroll popup text for each row: the first character of the app name, or an empty
 * string if the position is out of range or the name is empty.
 */
package app.list

import me.zhanghai.android.fastscroll.PopupTextProvider
import kotlinx.coroutines.CoroutineScope

class AlphabetAdapter(
    imageSize: Int,
    onClickListener: ApplicationAdapter.OnAppClickListener,
    coroutineScope: CoroutineScope,
    vertical: Boolean
) : ApplicationAdapter(imageSize, onClickListener, coroutineScope, vertical), PopupTextProvider {
    override fun getPopupText(position: Int): String {
       return try {
            apps[position].appName?.first().toString()
        } catch (e: Exception) {
            ""
        }
    }
}
