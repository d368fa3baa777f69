package drawing

import android.graphics.Path

/**
 * One finished stroke of DrawView: its path and the colour it was drawn with.
 */
data class PathStroke(val path: Path, val color: Int)
