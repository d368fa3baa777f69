/*
 * RecyclerView adapter that lists MediaItem videos and tracks which positions are selected.
 * updateData replaces the whole list, and removeItem deletes one row from it. Selection lives in
 * selected, keyed by position, with isSelectionMode and allSelected as flags. toggleSelectAll and
 * clearSelection change those flags and notify the rows involved. Each holder is made by
 * VideoViewHolder.Factory from this adapter, the fragment, the folder uri and the preferences.
 * requestOptions holds a thumbnail override size that is computed once when the adapter is built.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.log.Logger
import app.util.AppPreferences
import app.util.getDefaultDisplay
import com.sollazo.assistivetouch.R
import androidx.core.util.keyIterator
import com.bumptech.glide.request.RequestOptions
import kotlin.math.roundToInt

class VideoAdapter(
    context: Context,
    val listener: ActionModeMenuListener,
    private val videoFragment: VideoFragment,
    private val uri: Uri?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = mutableListOf<MediaItem>()

    private val store = AppPreferences.getInstance(context)

    var isSelectionMode = false

    private var allSelected = false

    /**
     * Keys are positions in items; each value is the item that was at that position when it was
     * selected.
     */
    val selected = SparseArray<MediaItem>()

    val requestOptions: RequestOptions

    init {
        @Suppress("DEPRECATION")
        val metrics = DisplayMetrics().also {
            context.getDefaultDisplay().getRealMetrics(it)
        }
        val width =
            context.resources.getDimensionPixelSize(R.dimen.video_thumbnail_width)
        // Keeps the screen's aspect ratio for the thumbnail. For example, a width of 200 px on a
        // 1080x2400 screen gives 1080/2400 = 0.45, and 200/0.45 ≈ 444.4, which rounds to a height
        // of 444.
        val height = (width / (metrics.widthPixels.toFloat() / metrics.heightPixels)).roundToInt()
        requestOptions = RequestOptions().override(width, height)
    }

    /**
     * Keeps the caller's list object itself, so a later removeItem changes that same list.
     */
    fun updateData(newData: MutableList<MediaItem>) {
        items = newData
        notifyDataSetChanged()
    }

    fun clearSelection() {
        isSelectionMode = false
        allSelected = false
        // Each key goes to notifyItemChanged; failures are swallowed so the remaining keys are
        // still handled.
        selected.keyIterator().forEach {
            try {
                notifyItemChanged(it)
            } catch (ignored: Exception) {

            }
        }
        // Cleared only after the loop, because the keys are needed to notify each selected row.
        selected.clear()
    }

    fun removeItem(position: Int) {
        // NO_POSITION is ignored; other out-of-range positions are caught and logged.
        if (position == RecyclerView.NO_POSITION) return
        try {
            items.removeAt(position)
            notifyItemRemoved(position)
        } catch (e: Exception) {
            Logger.d(e, "Error remove video -> ")
        }
    }

    /**
     * A second call clears the selection and leaves selection mode; otherwise every position is
     * selected, then notifyItemRangeChanged runs over the full range.
     */
    fun toggleSelectAll() {
        selected.clear()

        if (allSelected) {
            isSelectionMode = false
            allSelected = false
        } else {
            isSelectionMode = true
            allSelected = true
            for (i in items.indices) {
                selected.put(i, items[i])
            }
        }
        notifyItemRangeChanged(0, itemCount)
        listener.onSelectionChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as VideoViewHolder).bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return VideoViewHolder.Factory.create(parent, this, videoFragment, uri, store)
    }
}
