/*
 * Builds a list row's popup menu actions (edit in another app, share, delete and rename) for the
 * video held by a VideoViewHolder. onMenuItemClick sends each action to a coroutine on
 * holder.videoFragment or to a confirmation dialog. File and uri work moves to AppDispatchers.io,
 * and list updates go back through holder.adapter. The item type chooses the storage path:
 * FileWrapper uses java.io.File or the document tree under holder.treeUri, DocumentFileWrapper
 * uses its document uri, and other items go to the holder's MediaStore rename. On Android 10+, a
 * RecoverableSecurityException during delete becomes a permission request on the fragment.
 */
package app.media

import android.app.RecoverableSecurityException
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.PopupMenu
import androidx.documentfile.provider.DocumentFile
import app.util.AppDispatchers
import app.util.MediaFileUtils
import app.util.createAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.sollazo.assistivetouch.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class MenuItemClickListener(private val holder: VideoViewHolder) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val context = holder.binding.rootView.context

        when (item.itemId) {
            R.id.action_edit_in -> {
                // getEditUri runs on the io dispatcher because it may scan the file or query
                // providers; a null or EMPTY result means no editor is opened.
                holder.videoFragment.launch {
                    val uri = withContext(AppDispatchers.io) {
                        getEditUri(context)
                    }

                    if (uri != null && uri != Uri.EMPTY) {
                        MediaFileUtils.openEditor(context, uri, "video/mp4")
                    }
                }
            }

            R.id.action_share -> {
                holder.videoFragment.launch {
                    withContext(AppDispatchers.io) {
                        val uri = holder.mediaItem.getUri()

                        // Uri.EMPTY marks an item with no shareable uri, so nothing is shared.
                        if (uri != Uri.EMPTY) {
                            MediaFileUtils.shareFile(context, uri, "video/*")
                        }
                    }
                }
                return true
            }

            R.id.action_delete -> {
                showDeleteDialog()
                return true
            }

            R.id.action_rename -> {
                val renameView = LayoutInflater.from(context).inflate(
                    R.layout.rename_file_layout,
                    null,
                    false
                )
                val inputRename = renameView.findViewById<TextInputEditText>(R.id.editDisplayName)

                val fileName = holder.mediaItem.name
                if (fileName != null) {
                    inputRename.setText(fileName)
                    // Select the name without its extension
                    val dotIndex = fileName.lastIndexOf(".")
                    // For "clip.mp4" this selects indexes 0 to 4, i.e. "clip"; a name without a dot
                    // is selected whole.
                    inputRename.setSelection(0, if (dotIndex >= 0) dotIndex else fileName.length)
                    // The post runs after the current handler message ends, which is after show()
                    // below has attached the view, so the focus request and keyboard can take
                    // effect; it is only scheduled when the item has a name.
                    inputRename.post {
                        focusAndShowKeyboard(inputRename, context)
                    }
                }

                val rename = context.createAlertDialogBuilder()
                rename.setTitle(R.string.rename)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { _, _ ->
                        onRenameConfirmed(inputRename, context)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setView(renameView)
                    .show()
            }
        }

        return false
    }

    /**
     * Replaces everything after the last "/" with name, so "/sdcard/Movies/a.mp4" and "b.mp4" give
     * "/sdcard/Movies/b.mp4"; a path with no "/" becomes the literal "Error change file name".
     */
    private fun buildFile(fileWrapper: FileWrapper, name: String): File {
        val path = fileWrapper.file.path
            .replaceAfterLast("/", name, "Error change file name")
        return File(path)
    }

    private fun focusAndShowKeyboard(inputRename: TextInputEditText, context: Context) {
        inputRename.requestFocus()
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE)
        (inputManager as InputMethodManager).showSoftInput(
            inputRename,
            InputMethodManager.SHOW_IMPLICIT
        )
    }

    // Resolves a uri that an external editor can open for the current item
    private suspend fun getEditUri(context: Context): Uri? {
        val mediaItem = holder.mediaItem

        // On Android 10+ with storage type 0 the item's own uri is used as is; other settings
        // resolve a MediaStore uri first and fall back to the document uri.
        if (MediaFileUtils.isAndroid10OrLater()) {
            if (holder.appSettings.locationStorageType == 0) {
                return mediaItem.getUri()
            } else if (mediaItem is FileWrapper) {
                val uri = MediaFileUtils.scanFileForUri(context, mediaItem.file.path)
                if (uri != Uri.EMPTY) {
                    return uri
                }

                // The scan found no media entry, so the document for this file under treeUri is
                // used; if there is none, the result is null and no editor opens.
                return mediaItem.toDocumentFile(holder.treeUri)?.uri
            } else if (mediaItem is DocumentFileWrapper) {
                val uri = MediaFileUtils.getMediaUri(context, mediaItem.getUri())
                return if (uri != Uri.EMPTY) {
                    uri
                } else {
                    mediaItem.getUri()
                }
            }
        } else {
            // Below Android 10 a document item keeps its own uri, and every other item reaches the
            // scan below.
            if (mediaItem is DocumentFileWrapper) {
                return mediaItem.getUri()
            }
        }

        // Only FileWrapper items may reach this line; the scanned MediaStore uri is preferred,
        // with the item's own uri as fallback.
        val uri = MediaFileUtils.scanFileForUri(context, (mediaItem as FileWrapper).file.path)
        return if (uri != Uri.EMPTY) {
            uri
        } else {
            mediaItem.getUri()
        }
    }

    /**
     * MediaStore items are deleted by uri. Other items are converted to a DocumentFile under
     * treeUri and handed to deleteDocumentFile.
     */
    private suspend fun deleteItem(): Boolean {
        if (holder.mediaItem is MediaStoreWrapper) {
            val uri = holder.mediaItem.getUri()
            return MediaFileUtils.deleteMediaUri(uri)
        }

        // A SecurityException thrown here is not caught in this method; it reaches
        // onDeleteConfirmed, which turns a recoverable one into a permission request.
        return MediaFileUtils.deleteDocumentFile(
            holder.mediaItem.toDocumentFile(holder.treeUri)
        )
    }

    private suspend fun renameFile(newName: String, context: Context): Boolean {
        if (MediaFileUtils.isAndroid10OrLater()) {
            // Android 10+ renames through the document tree. An item with no document under
            // treeUri, or one that the provider will not rename, counts as a failed rename.
            val uri = holder.mediaItem.toDocumentFile(holder.treeUri)?.uri ?: return false
            val resultUri = renameDocument(context, uri, newName)

            // The wrapper's File is only replaced after the provider reports success, so the
            // rebound row shows the new name under the same parent directory.
            if (resultUri != null) {
                (holder.mediaItem as FileWrapper).file =
                    File((holder.mediaItem as FileWrapper).file.parent, newName)
            }

            return resultUri != null
        } else {
            // Below Android 10 the item must be a FileWrapper; the file is renamed in place and
            // the wrapper is updated only when renameTo returns true.
            val fileWrapper = holder.mediaItem as FileWrapper
            val newFile = buildFile(fileWrapper, newName)

            try {
                val success = fileWrapper.file.renameTo(newFile)
                if (success) {
                    fileWrapper.file = newFile
                }

                return success
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * A document that is gone, or that the provider will not rename, gives null.
     */
    private fun renameDocument(context: Context, uri: Uri, newName: String): Uri? = try {
        DocumentsContract.renameDocument(context.contentResolver, uri, newName)
    } catch (e: Exception) {
        null
    }

    /**
     * Only valid for DocumentFileWrapper items, whose stored uri is the one renamed.
     */
    private suspend fun renameUri(newName: String, context: Context): Uri? {
        val uri = holder.mediaItem.getUri()
        val resultUri = renameDocument(context, uri, newName)

        // The provider may return a different uri for the renamed document, so the wrapper gets a
        // DocumentFile built from the returned uri instead of the old one.
        if (resultUri != null) {
            val documentFile = DocumentFile.fromSingleUri(context, resultUri)
            (holder.mediaItem as DocumentFileWrapper).documentFile = documentFile!!
        }

        return resultUri
    }

    private fun onRenameConfirmed(inputRename: TextInputEditText, context: Context) {
        holder.videoFragment.launch {
            var name = inputRename.text.toString()

            // A blank or empty name closes the dialog with no rename and no message.
            if (name.isEmpty() || name.isBlank()) {
                return@launch
            }

            // The extension is appended unless the text already ends with ".mp4", so "clip"
            // becomes "clip.mp4" and "clip.mov" becomes "clip.mov.mp4".
            if (!name.endsWith(".mp4")) {
                name += ".mp4"
            }

            if (holder.mediaItem is FileWrapper) {
                val isRenameSuccess = withContext(AppDispatchers.io) {
                    renameFile(name, context)
                }

                if (isRenameSuccess) {
                    // Rebinding the row reloads its info, so the new name appears in
                    // txtRecordTime.
                    holder.adapter.notifyItemChanged(holder.adapterPosition)
                }
            } else if (holder.mediaItem is DocumentFileWrapper) {
                val uri = withContext(AppDispatchers.io) {
                    renameUri(name, context)
                }

                if (uri != null) {
                    holder.adapter.notifyItemChanged(holder.adapterPosition)
                }
            } else {
                // Any other item type is renamed through MediaStore by the holder, without
                // switching to the io dispatcher.
                holder.renameItem(name, context)
            }
        }
    }

    private fun onDeleteConfirmed(di: DialogInterface, i: Int) {
        holder.videoFragment.launch {
            // isDeleted is false whenever a SecurityException is caught; the row is then only
            // removed later through the fragment's request flow, if at all.
            val isDeleted = try {
                withContext(AppDispatchers.io) {
                    deleteItem()
                }
            } catch (securityException: SecurityException) {
                // Below Android 10 the SecurityException is swallowed and nothing is deleted; on
                // 10+ a non-recoverable one is rethrown.
                if (MediaFileUtils.isAndroid10OrLater()) {
                    // On Android 10+ the user has to grant write access to this item first
                    val recoverableSecurityException = (securityException as? RecoverableSecurityException)
                        ?: throw securityException

                    holder.videoFragment.requestDeleteVideo(
                        recoverableSecurityException.userAction.actionIntent.intentSender, holder.mediaItem
                            .getUri(), holder.adapterPosition
                    )
                }

                false
            }

            // The position is read after the io work completes, so it refers to where this row is
            // at that moment.
            if (isDeleted) {
                holder.adapter.removeItem(holder.adapterPosition)
            }
        }
    }

    private fun showDeleteDialog() {
        val context = holder.binding.rootView.context
        val deleteDialog = context.createAlertDialogBuilder()
        // The message names the video by the text in txtRecordTime, which setVideoInfo fills with
        // the file name.
        deleteDialog.setTitle(R.string.delete_video)
            .setMessage(
                context.getString(
                    R.string.delete_message,
                    holder.binding.txtRecordTime.text
                )
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { di, i ->
                onDeleteConfirmed(di, i)
            }
        deleteDialog.show()
    }
}
