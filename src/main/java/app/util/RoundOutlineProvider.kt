/*
 * Clips a view to a circle sized by its shorter side: a 100x60 view gets a 60x60 top-left outline
 * with radius 30.
 */
package app.util

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.math.min

class RoundOutlineProvider(cornerRadius: Float = 16f) : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        if (view != null && outline != null) {
            val size = min(view.width, view.height)
            outline.setRoundRect(0, 0, size, size, size / 2f)
        }
    }
}
