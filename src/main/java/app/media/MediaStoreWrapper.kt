package app.media

import android.net.Uri

data class MediaStoreWrapper(var mediaStoreData: MediaStoreData) : MediaItem {

    override val name: String?
        get() = mediaStoreData.name

    override suspend fun getUri(): Uri {
        return mediaStoreData.uri
    }

    override val size: Long
        get() = mediaStoreData.size

    /**
     * MediaStore rows are reported as readable without any check.
     */
    override val canRead: Boolean
        get() = true
}
