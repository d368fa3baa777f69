package app.list

import bb.p_2
import kotlinx.coroutines.CoroutineScope

class AlphabetAdapter(
    imageSize: Int,
    onClickListener: ApplicationAdapter.OnAppClickListener,
    coroutineScope: CoroutineScope,
    vertical: Boolean
) : ApplicationAdapter(imageSize, onClickListener, coroutineScope, vertical), p_2 {
    /**
     * An index outside apps or an empty name yields an empty string instead of throwing.
     */
    override fun c(position: Int): String {
       return try {
            apps[position].appName?.first().toString()
        } catch (e: Exception) {
            ""
        }
    }
}
