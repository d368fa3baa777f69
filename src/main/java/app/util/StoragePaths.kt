package app.util

import android.os.Environment
import java.io.File

object StoragePaths {

    /**
     * MediaStore RELATIVE_PATH of the saved recordings and screenshots (Android 10+): the public DCIM
     * folder that the recorder settings show. Inserts and queries use this same string.
     */
    fun getRelativeVideoPath(): String = Environment.DIRECTORY_DCIM + File.separator
}
