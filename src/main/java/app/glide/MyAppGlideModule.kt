/*
 * Configures the app-wide Glide image loader by capping its in-memory resource cache and choosing
 * a default bitmap decode format from whether the device reports low RAM. Glide is told not to
 * parse modules from the manifest.
 */
package app.glide

import android.app.ActivityManager
import android.content.Context
import androidx.core.app.ActivityManagerCompat
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // 20971520 bytes is 20 × 1024 × 1024, so least recently used resources are evicted once
        // the cache's total size passes 20 MiB.
        builder.setMemoryCache(LruResourceCache(20971520)) // 20 mb

        // On low-RAM devices, RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which
        // halves bitmap memory but drops alpha and reduces color depth.
        builder.setDefaultRequestOptions(
            RequestOptions().format(
                if (ActivityManagerCompat.isLowRamDevice(manager))
                    DecodeFormat.PREFER_RGB_565
                else
                    DecodeFormat.PREFER_ARGB_8888
            )
        )
    }

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
