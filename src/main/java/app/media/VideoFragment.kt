/*
 * Shows the stored videos in a list and runs a contextual action mode for selecting, sharing and
 * deleting them. The list is loaded through the view model into the adapter in three cases: when
 * the view is created with storage access, after a permission request is fully granted, or when a
 * local broadcast announces a new video. Deleting a selection runs as a coroutine that removes
 * items last to first. When the media store throws a recoverable security exception, the loop
 * opens a system consent request and suspends on a stored continuation, which the multi-delete
 * result callback resumes. Single delete, rename and batch requests all share tempVideoUri,
 * tempDisplayName and targetPosition with their result callbacks, so each request must finish
 * before the next one overwrites those fields.
 */
package app.media

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.util.valueIterator
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RecyclerLayoutBinding
import app.decoration.ItemSpacingDecoration
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.getStoragePermissions
import app.util.AppDispatchers
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.WrapContentLinearLayoutManager
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecorderActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Displays the list of recorded videos.
 *
 * Responsibilities:
 * - Load stored videos through [VideoModel].
 * - Manage multi-selection state.
 * - Show and run contextual action mode (share/delete).
 * - Launch delete/rename requests via [IntentSenderRequest] for scoped storage.
 */
class VideoFragment : BaseActionFragment(R.layout.fragment_videos), ActionModeMenuListener,
    ActionMode.Callback {
    private val videosViewModel: VideoModel by viewModels()
    private val settings by lazy { AppPreferences.getInstance(requireContext()) }
    /**
     * Parsed once, on first use. Later changes to externalStorageUri in settings are not seen
     * here, while hasPersistedUriPermission reads the setting again on each call. The value is
     * handed to the adapter and used to build document files for items that are not media store
     * entries.
     */
    private val storedFolderUri by lazy { settings.externalStorageUri?.toUri() }
    private lateinit var videosAdapter: VideoAdapter
    private lateinit var binding: RecyclerLayoutBinding

    // Continuation the batch delete waits on while the user answers a delete request.
    private var continuation: CancellableContinuation<Unit>? = null

    // Receiver to respond to ACTION_UPDATE_NEW_VIDEO.
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // On Android 11 or later with locationStorageType 0, the reload waits 50 ms on the
            // view lifecycle scope. Otherwise it reloads at once. Using viewLifecycleOwner is
            // valid here because the receiver is registered only between onViewCreated and
            // onDestroyView.
            if (MediaFileUtils.isAndroid11OrLater() && settings.locationStorageType == 0) {
                viewLifecycleOwner.lifecycleScope.launch {
                    delay(50)
                    loadVideos()
                }
            } else {
                loadVideos()
            }
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        return super.onCreateActionMode(mode, menu)
    }

    override fun onSelectionChanged() {
        // The selection count drives the action mode. The first non-empty selection starts it, and
        // later changes only update the title, so 3 selected items give "3 " followed by the
        // selected string. An empty selection ends the mode.
        if (videosAdapter.selected.size() != 0) {
            if (actionMode == null) {
                actionMode = (activity as AppCompatActivity)
                    .startSupportActionMode(this)
            }
            actionMode?.title = (videosAdapter.selected.size().toString()
                    + " "
                    + getString(R.string.selected))
        } else {
            cancelActionMode()
        }
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Ending the action mode, by the user or through cancelActionMode, clears the adapter's
        // selection, so no row stays marked.
        runAndClear {
            videosAdapter.clearSelection()
        }
    }

    /**
     * Returning false tells the framework that the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
        when (item.itemId) {
            R.id.action_check_all -> {
                videosAdapter.toggleSelectAll()
                true
            }

            R.id.action_delete -> {
                confirmDelete()
                true
            }

            R.id.action_share -> {
                shareVideos()
                true
            }

            else -> false
        }

    /**
     * Shows the host's progress bar only when the host is a ScreenRecorderActivity. It then
     * replaces the adapter's data with a mutable copy of the list returned by the view model.
     */
    fun loadVideos() {
        launch {
            (activity as? ScreenRecorderActivity)?.progressBar?.show()
            val list = videosViewModel.getVideos()
            videosAdapter.updateData(list.toMutableList())
            (activity as? ScreenRecorderActivity)?.progressBar?.hide()
        }
    }

    /**
     * Pairs with the registration in onViewCreated.
     */
    override fun onDestroyView() {
        // Unregistering before super means no further broadcast can trigger loadVideos on a view
        // that is being destroyed.
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(updateReceiver)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Once per view, so a screen that stops and starts again does not listen twice.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(updateReceiver, IntentFilter("ACTION_UPDATE_NEW_VIDEO"))
        binding = RecyclerLayoutBinding.bind(view)
        setupRecyclerView()
        // Below Android M no request is made; there checkSelfPermission reports install-time
        // permissions as granted.
        if (hasStoragePermission()) {
            loadVideos()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storagePermissionLauncher.launch(getStoragePermissions())
        }
    }

    /**
     * Registered as a field initializer, before the fragment is created, as
     * registerForActivityResult requires. The list loads only if every requested permission is
     * granted; a partial grant leaves it empty.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    )
    { permissions ->
        if (permissions.all { it.value }) {
            loadVideos()
        }
    }

    /**
     * Target of the pending request: the adapter position for a single delete or a rename, and the
     * selection key for a batch delete.
     */
    private var targetPosition = RecyclerView.NO_POSITION

    // Launcher for single-item delete intent flows.
    // - On success, delete the item from the media store and remove it from the list.
    private val deleteSingleLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = tempVideoUri
            if (uri != null) {
                // After the user consents, the delete is tried again, and the row at
                // targetPosition is removed only if that attempt succeeds.
                val deleted = MediaFileUtils.deleteUri(uri)
                if (deleted) {
                    videosAdapter.removeItem(targetPosition)
                }
            }
        }
    }

    // Launcher for multi-item delete intent flows.
    // - Mirrors single delete launcher but resumes continuation to allow batch loop to proceed.
    private val deleteMultipleLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = tempVideoUri
            if (uri != null) {
                val deleted = MediaFileUtils.deleteUri(uri)
                if (deleted) {
                    // The selection array is the same object the batch loop walks, so removing the
                    // key here also removes it from the loop's data.
                    publishProgress()
                    videosAdapter.removeItem(targetPosition)
                    videosAdapter.selected.delete(targetPosition)
                }
            }
        } else {
            // On refusal the item stays in the list, but it is dropped from the selection and its
            // row is redrawn unselected.
            videosAdapter.selected.delete(targetPosition)
            videosAdapter.notifyItemChanged(targetPosition)
        }
        // Resume any waiting continuation
        resumeContinuation()
    }

    private var tempVideoUri: Uri? = null
    private var tempDisplayName: String? = null

    // Launcher used to accept rename intents from the framework.
    // On success, update the corresponding view holder's display name.
    private val renameLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // This returns null when the row is not currently laid out; then no holder is renamed
            // from this callback.
            val viewHolder = binding.recyclerView.findViewHolderForAdapterPosition(targetPosition)
            if (viewHolder != null) {
                launch {
                    withContext(AppDispatchers.io) {
                        (viewHolder as VideoViewHolder).renameItem(
                            tempDisplayName!!,
                            requireContext()
                        )
                    }
                }
            }
        }
    }

    /**
     * A null sender launches nothing and leaves the shared request fields unchanged.
     */
    fun requestDeleteVideo(intentSender: IntentSender?, uri: Uri, position: Int) {
        intentSender?.let {
            tempVideoUri = uri
            targetPosition = position
            deleteSingleLauncher.launch(IntentSenderRequest.Builder(it).build())
        }
    }

    /**
     * Stores the URI and selection key for deleteMultipleLauncher, whose callback resumes the
     * suspended delete loop.
     */
    private fun requestDeleteMultiple(intentSender: IntentSender?, videoUri: Uri, position: Int) {
        intentSender?.let {
            tempVideoUri = videoUri
            targetPosition = position
            deleteMultipleLauncher.launch(IntentSenderRequest.Builder(it).build())
        }
    }

    fun requestRenameVideo(intentSender: IntentSender?, displayName: String, position: Int) {
        intentSender?.let {
            tempDisplayName = displayName
            targetPosition = position
            renameLauncher.launch(IntentSenderRequest.Builder(it).build())
        }
    }

    /**
     * Returns true when the app has a persisted write permission for the stored folder URI.
     */
    private fun hasPersistedUriPermission(): Boolean {
        // Only a persisted grant on exactly the stored folder URI that includes write access
        // counts; a read-only grant returns false.
        val uri = settings.externalStorageUri?.toUri() ?: return false
        val persisted = requireContext().contentResolver.persistedUriPermissions
        return persisted.any { p -> p.uri == uri && p.isWritePermission }
    }

    /**
     * Checks whether the app has the appropriate permission to read the videos.
     * On Android 11+ a persisted URI permission on the video folder is accepted as well.
     */
    private fun hasStoragePermission(): Boolean {
        // On Android 11 or later, either a persisted folder grant or the runtime permissions is
        // enough.
        return if (MediaFileUtils.isAndroid11OrLater()) {
            hasPersistedUriPermission() || hasAllPermissions()
        } else {
            hasAllPermissions()
        }
    }

    /**
     * Sets up the RecyclerView and the VideoAdapter.
     */
    private fun setupRecyclerView() {
        val context = requireContext()
        val layoutManager = WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val spaceH = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)
        val spaceV = resources.getDimensionPixelOffset(R.dimen.dimen_4dp)
        videosAdapter = VideoAdapter(requireContext(), this, this, storedFolderUri).apply {
            // PREVENT_WHEN_EMPTY holds back the saved scroll state until the adapter has items, so
            // the position survives the asynchronous load.
            stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
        binding.recyclerView.apply {
            this.layoutManager = layoutManager
            // Tells RecyclerView that changes to the adapter's contents do not change its own
            // size.
            setHasFixedSize(true)
            addItemDecoration(ItemSpacingDecoration(spaceH, spaceH, spaceH, spaceV))
            adapter = videosAdapter
        }
    }

    /**
     * Starts a coroutine to delete the given videos, last one first.
     */
    private fun deleteVideoTask(videoItems: SparseArray<MediaItem>) {
        try {
            // Stored in the base class's job so the task can be cancelled.
            job = launch {
                showProgressDialog(getString(R.string.delete_video, videoItems.size()), videoItems.size())
                withContext(AppDispatchers.io) {
                    // Walks indices downward so that deleting the current key does not shift the
                    // indices still to visit. With keys 2, 5 and 9, index 2 (key 9) is handled
                    // first, then index 1 (key 5), then index 0 (key 2).
                    for (index in videoItems.size() - 1 downTo 0) {
                        val key = videoItems.keyAt(index)
                        val item = videoItems.get(key)
                        // Media store entries are deleted by URI. Other items are turned into a
                        // document file under storedFolderUri.
                        val deleted = if (item is MediaStoreWrapper) {
                            try {
                                MediaFileUtils.deleteMediaUri(item.getUri())
                            } catch (e: SecurityException) {
                                // Ask the user for access and wait until the request is answered
                                val recoverable = e as? RecoverableSecurityException ?: continue
                                requestDeleteMultiple(
                                    recoverable.userAction.actionIntent.intentSender,
                                    item.getUri(),
                                    key
                                )
                                // Suspends until the multi-delete callback resumes it. That
                                // callback already removed the row if the delete succeeded, so the
                                // loop reports false here to avoid removing it twice.
                                awaitContinuation()
                                false
                            }
                        } else {
                            MediaFileUtils.deleteDocumentFile(item.toDocumentFile(storedFolderUri))
                        }
                        if (deleted) {
                            // Adapter, progress and selection updates must run on the main thread,
                            // while the loop runs on AppDispatchers.io.
                            withContext(AppDispatchers.main) {
                                publishProgress()
                                videosAdapter.removeItem(key)
                                videoItems.delete(key)
                            }
                        }
                        // Pauses 500 ms after each item that reaches this point.
                        delay(500)
                    }
                }
                // Runs back in the launching context once the whole IO block has finished.
                hideProgressDialog()
            }
        } catch (e: Exception) {
            hideProgressDialog()
            job?.cancel()
        }
    }

    /**
     * Initiates deletion for the currently selected items.
     */
    private fun deleteSelectedVideos() {
        val videoItems = videosAdapter.selected
        if (videoItems.size() > 0) {
            deleteVideoTask(videoItems)
        }
    }

    /**
     * Suspends until [resumeContinuation] is called.
     */
    private suspend fun awaitContinuation() {
        // Keeps the continuation in a field, so only one request can wait at a time.
        suspendCancellableCoroutine<Unit> { cont -> continuation = cont }
    }

    /**
     * Resume the waiting [continuation] if present.
     */
    private fun resumeContinuation() {
        continuation?.resume(Unit)
    }

    /**
     * Shows a confirmation dialog before deleting selected videos.
     */
    private fun confirmDelete() {
        // The count is placed directly before the message text, so 4 selected items give "4"
        // followed by the delete_videos_message string.
        val message = videosAdapter.selected.size()
            .toString() + getString(R.string.delete_videos_message)
        dialogBuilder()
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, this::onDeleteCancel)
            .setPositiveButton(android.R.string.ok, this::onDeleteConfirm)
            .show()
    }

    private fun onDeleteCancel(dialog: DialogInterface, id: Int) {
        // Cancel leaves selection mode. Confirm keeps the action mode open while the batch delete
        // removes items.
        cancelActionMode()
        dialog.dismiss()
    }

    private fun onDeleteConfirm(dialog: DialogInterface, id: Int) {
        deleteSelectedVideos()
        dialog.dismiss()
    }

    /**
     * Shares selected videos using the system share intent.
     */
    private fun shareVideos() {
        val videoItems = videosAdapter.selected
        if (videoItems.size() == 0) return

        // A single item is shared through shareFile on the IO dispatcher. Several items are first
        // collected into a URI list.
        if (videoItems.size() == 1) {
            launch {
                withContext(AppDispatchers.io) {
                    val uri = videoItems.valueAt(0).getUri()
                    // Items whose URI is Uri.EMPTY are not shared.
                    if (uri != Uri.EMPTY) {
                        MediaFileUtils.shareFile(requireContext(), uri, mimeType = "video/*")
                    }
                }
                cancelActionMode()
            }
        } else {
            launch {
                // Collect the URIs of the selected videos off the main thread.
                val uriList: List<Uri> = try {
                    // flowOn applies upstream: getUri runs on AppDispatchers.io, the filter on
                    // Dispatchers.Default, and toList collects in the launching context.
                    videoItems.valueIterator().asFlow()
                        .map { it.getUri() }
                        .flowOn(AppDispatchers.io)
                        .filter { it != Uri.EMPTY }
                        .flowOn(Dispatchers.Default)
                        .toList()
                } catch (e: Exception) {
                    // Any failure while collecting gives an empty list. Nothing is shared, but the
                    // action mode still ends.
                    emptyList()
                }

                if (uriList.isNotEmpty()) {
                    MediaFileUtils.shareFiles(
                        context = requireContext(),
                        uris = ArrayList(uriList),
                        mimeType = "video/*"
                    )
                }
                cancelActionMode()
            }
        }
    }

    /**
     * Check whether all required runtime permissions for storage are granted.
     */
    private fun hasAllPermissions() = getStoragePermissions().all {
        // Every permission returned by getStoragePermissions must be granted. An empty array gives
        // true, because all is true on an empty collection.
        ContextCompat.checkSelfPermission(
            requireContext(),
            it
        ) == PackageManager.PERMISSION_GRANTED
    }
}
