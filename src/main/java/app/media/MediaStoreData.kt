/*
 * One MediaStore video row as read by VideoModel.queryMediaStore.
 */
package app.media

import android.net.Uri

data class MediaStoreData(
    val id: Long,
    val uri: Uri,
    var name: String?,
    val duration: Long,
    val size: Long
)
