/*
 * Binds one MediaItem into a video list row and handles the row's clicks. bind saves the item,
 * sets the checkbox from adapter.selected, wires listeners and starts setVideoInfo. That method
 * loads the thumbnail with Glide and reads width, height and duration with MediaMetadataRetriever
 * on AppDispatchers.io. Selection state is shared with the adapter: selected is keyed by adapter
 * position, and isSelectionMode switches taps between playing and toggling. The popup button opens
 * a menu whose MenuItemClickListener reads this holder's mediaItem, adapter, fragment, treeUri and
 * settings, and calls back into renameItem for MediaStore items.
 */
package app.media

import android.annotation.SuppressLint
import android.app.RecoverableSecurityException
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.databinding.VideoItemBinding
import app.glide.GlideApp
import app.util.AppDispatchers
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.ViewUtils
import app.util.applyTextAsyncOrClear
import app.util.inflate
import com.sollazo.assistivetouch.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoViewHolder(
    internal val binding: VideoItemBinding,
    internal val adapter: VideoAdapter,
    internal val videoFragment: VideoFragment,
    internal val treeUri: Uri?,
    internal val appSettings: AppPreferences
) :
    RecyclerView.ViewHolder(binding.rootView) {

    /**
     * Set only in bind; the click handlers and the menu listener read it, so they must not run
     * before the first bind.
     */
    internal lateinit var mediaItem: MediaItem

    companion object Factory {
        fun create(
            parent: ViewGroup,
            adapter: VideoAdapter,
            videoFragment: VideoFragment,
            treeUri: Uri?,
            appSettings: AppPreferences
        ): VideoViewHolder {
            return VideoViewHolder(
                VideoItemBinding.bind(parent.inflate(R.layout.list_video_item_layout, false)),
                adapter,
                videoFragment,
                treeUri,
                appSettings
            )
        }
    }

    fun bind(mediaItem: MediaItem) {
        this.mediaItem = mediaItem

        // A row shows its checkbox exactly when its position has an entry in adapter.selected, so
        // recycled rows lose a stale checkbox.
        setCheckBoxVisible(adapter.selected[adapterPosition] != null)

        itemView.setOnClickListener { onItemClick(mediaItem, it) }
        itemView.setOnLongClickListener { onItemLongClick(it) }
        binding.btnPopupMenu.setOnClickListener(clickListener)

        setVideoInfo(mediaItem)
    }

    private fun onItemClick(mediaItem: MediaItem, view: View) {
        if (adapter.isSelectionMode) {
            toggleSelection()
        } else {
            playVideo(mediaItem)
        }
    }

    /**
     * Long press always turns selection mode on and then toggles; long-pressing the only selected
     * row therefore deselects it and turns the mode back off. Returning true consumes the event,
     * so the click listener does not also fire.
     */
    private fun onItemLongClick(view: View): Boolean {
        adapter.isSelectionMode = true
        toggleSelection()
        return true
    }

    private fun toggleSelection() {
        val index = adapterPosition

        // Example: with only position 3 selected, tapping row 3 removes it, leaves size 0 and ends
        // selection mode.
        if (adapter.selected[index] != null) {
            adapter.selected.remove(index)

            if (adapter.selected.size() == 0) {
                adapter.isSelectionMode = false
            }
        } else {
            adapter.selected.put(index, mediaItem)
        }

        // The row is rebound so its checkbox matches the new state, and the listener is told so it
        // can refresh any selection UI.
        adapter.notifyItemChanged(index)
        adapter.listener.onSelectionChanged()
    }

    /**
     * Starts the player from the io dispatcher; if the uri is EMPTY or no app handles the intent,
     * the tap does nothing.
     */
    private fun playVideo(mediaItem: MediaItem) = videoFragment.launch {
        withContext(AppDispatchers.io) {
            val uri = mediaItem.getUri()
            if (uri != Uri.EMPTY) {
                try {
                    binding.rootView.context.startActivity(MediaFileUtils.createVideoViewIntent(uri))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }

    private fun setCheckBoxVisible(visible: Boolean) {
        binding.checkBoxLayout.layout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun setVideoInfo(mediaItem: MediaItem) {
        // Unreadable items get no new thumbnail or text in this bind.
        if (mediaItem.canRead) {
            videoFragment.launch {
                val context = binding.rootView.context

                // Glide receives a path for plain files and a content uri for MediaStore and
                // document items, matching how loadVideoInfo opens the same item.
                GlideApp.with(context)
                    .load(
                        when (mediaItem) {
                            is FileWrapper -> mediaItem.file.path
                            is MediaStoreWrapper -> mediaItem.mediaStoreData.uri
                            else -> (mediaItem as DocumentFileWrapper).documentFile.uri
                        }
                    )
                    .apply(adapter.requestOptions)
                    .into(binding.videoThumbnail)

                val videoInfo = withContext(AppDispatchers.io) {
                    loadVideoInfo(context, mediaItem)
                }

                // A holder rebound to another item meanwhile keeps that item's info.
                if (videoInfo != null && this@VideoViewHolder.mediaItem === mediaItem) {
                    val resolution = videoInfo.resolution
                    val size = videoInfo.videoSize
                    val duration = videoInfo.duration
                    val fileName = videoInfo.fileName

                    binding.txtRecordTime.applyTextAsyncOrClear(fileName)

                    // METADATA_KEY_DURATION is in milliseconds. The duration line is cleared when
                    // the key is absent.
                    if (!duration.isNullOrEmpty()) {
                        // The duration string is parsed as a Long before formatting; with a
                        // non-numeric value, toLong would throw inside this coroutine.
                        binding.txtVideoDuration.applyTextAsyncOrClear(
                            context.getString(R.string.duration) + ViewUtils.formatDuration(
                                duration.toLong()
                            )
                        )
                    } else {
                        binding.txtVideoDuration.applyTextAsyncOrClear(null)
                    }

                    // Resolution arrives already formatted as "widthxheight", for example
                    // "1920x1080".
                    binding.txtVideoResolution.applyTextAsyncOrClear(context.getString(R.string.resolution) + resolution)
                    binding.txtVideoSize.applyTextAsyncOrClear(context.getString(R.string.size) + size)
                }
            }
        }
    }

    /**
     * Returns null when the source cannot be opened or extraction fails. The retriever is released
     * on every path: explicitly in the first catch, and by finally after that.
     */
    private fun loadVideoInfo(context: Context, mediaItem: MediaItem): VideoInfo? {
        val metadataRetriever = MediaMetadataRetriever()

        try {
            when (mediaItem) {
                is FileWrapper -> metadataRetriever.setDataSource(mediaItem.file.path)
                is MediaStoreWrapper -> metadataRetriever.setDataSource(
                    context,
                    mediaItem.mediaStoreData.uri
                )

                is DocumentFileWrapper -> metadataRetriever.setDataSource(
                    context,
                    mediaItem.documentFile.uri
                )
            }
        } catch (e: Exception) {
            metadataRetriever.release()
            return null
        }

        try {
            val bitmapWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val bitmapHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val mDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

            // A failure to format the size leaves the literal "0" in the size line.
            val size: String = try {
                Formatter.formatFileSize(context, mediaItem.size)
            } catch (e: Exception) {
                "0"
            }

            return VideoInfo("${bitmapWidth}x${bitmapHeight}", size, mDuration, mediaItem.name)
        } catch (e: Exception) {
            return null
        } finally {
            metadataRetriever.release()
        }
    }


    /**
     * Only valid for MediaStoreWrapper items. The DISPLAY_NAME of the row whose _ID matches is
     * updated, and update returns the number of rows changed, so 0 means nothing was renamed and
     * the row is left as is.
     */
    fun renameItem(displayName: String, context: Context) {
        try {
            val mediaStoreData = (mediaItem as MediaStoreWrapper).mediaStoreData

            val uri = mediaStoreData.uri
            val selection = MediaStore.Video.Media._ID + " = ?"
            val selectionArgs = arrayOf(mediaStoreData.id.toString())

            val updatedValue = ContentValues()
            updatedValue.put(MediaStore.Video.Media.DISPLAY_NAME, displayName)

            val result =
                context.contentResolver.update(uri, updatedValue, selection, selectionArgs)

            if (result != 0) {
                mediaStoreData.name = displayName
                adapter.notifyItemChanged(adapterPosition)
            }
        } catch (securityException: SecurityException) {
            // Below Android 10 the exception is swallowed and the rename silently does nothing; on
            // 10+ the fragment asks the user for access, carrying the new name and position.
            if (MediaFileUtils.isAndroid10OrLater()) {
                // On Android 10+ the user has to grant write access to this item first
                val recoverableSecurityException = (securityException as? RecoverableSecurityException)
                    ?: throw securityException

                videoFragment.requestRenameVideo(
                    recoverableSecurityException.userAction.actionIntent.intentSender,
                    displayName,
                    adapterPosition
                )
            }
        }
    }

    /**
     * Values are display-ready strings; duration stays the raw millisecond text so the caller can
     * check it for absence before formatting.
     */
    data class VideoInfo(
        val resolution: String? = "",
        val videoSize: String? = "",
        val duration: String? = "",
        val fileName: String? = null
    )

    /**
     * One listener per holder, created with it; bind attaches it to the popup button each time.
     */
    private val clickListener = @SuppressLint("NonConstantResourceId")
    object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                binding.btnPopupMenu.id -> {
                    showPopupMenu(binding.btnPopupMenu)
                }
            }
        }

        @SuppressLint("RestrictedApi")
        private fun showPopupMenu(view: View) {
            val popup = PopupMenu(view.context, view)
            popup.menuInflater.inflate(R.menu.popup_action_menu, popup.menu)
            popup.menu.let {
                // Icons and inset items exist only on MenuBuilder, the restricted support-library
                // menu type.
                if (it is MenuBuilder) {
                    it.setOptionalIconsVisible(true)
                    // 8dp is converted to pixels for the current density, so at density 2.0 each
                    // icon gets 16px on its left and right.
                    val margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8f,
                        binding.rootView.context.resources.displayMetrics
                    ).toInt()

                    for (item in it.visibleItems) {
                        if (item.icon != null) {
                            item.icon = InsetDrawable(item.icon, margin, 0, margin, 0)
                        }
                    }
                }
            }

            // A new listener is bound to this holder per popup, so the actions act on the item
            // bound when the menu opened.
            popup.setOnMenuItemClickListener(MenuItemClickListener(this@VideoViewHolder))
            popup.show()
        }
    }
}
