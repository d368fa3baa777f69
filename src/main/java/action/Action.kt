package action

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Swipe effects of the panel pager, chosen by index in createAction (names in
 * R.array.array_transformer). Each page is first put back to its plain state, then onTransform
 * applies the effect. position is 0 for the page in view, -1 one page to the left, 1 to the right.
 */
abstract class Action : ViewPager2.PageTransformer {

    /**
     * false: the page is moved back over the page in view, so the effect runs in place instead
     * of sliding.
     */
    protected open val isPagingEnabled = false

    protected abstract fun onTransform(page: View, position: Float)

    override fun transformPage(page: View, position: Float) {
        page.rotationX = 0f
        page.rotationY = 0f
        page.rotation = 0f
        page.scaleX = 1f
        page.scaleY = 1f
        page.pivotX = 0f
        page.pivotY = 0f
        page.translationY = 0f
        page.translationX = if (isPagingEnabled) 0f else -page.width * position
        // Pages a full width or more away are hidden.
        page.alpha = if (position <= -1f || position >= 1f) 0f else 1f
        page.visibility = View.VISIBLE
        onTransform(page, position)
    }
}

/** Default: plain sliding. */
class ActionDefault : Action() {
    override val isPagingEnabled = true
    override fun onTransform(page: View, position: Float) {}
}

/** Cube out: pages turn outwards on the outer faces of a cube. */
class Action1 : Action() {
    override val isPagingEnabled = true
    override fun onTransform(page: View, position: Float) {
        page.pivotX = if (position < 0f) page.width.toFloat() else 0f
        page.pivotY = page.height * 0.5f
        page.rotationY = 90f * position
    }
}

/** Cube in: pages turn inwards, as seen from inside a cube. */
class Action2 : Action() {
    override val isPagingEnabled = true
    override fun onTransform(page: View, position: Float) {
        page.pivotX = if (position > 0f) 0f else page.width.toFloat()
        page.pivotY = 0f
        page.rotationY = -90f * position
    }
}

/** Depth: the leaving page stays, shrinks and fades while the next one slides over it. */
class Action3 : Action() {
    override val isPagingEnabled = true
    override fun onTransform(page: View, position: Float) {
        if (position > 0f && position <= 1f) {
            val scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - abs(position))
            page.alpha = 1f - position
            page.pivotY = page.height * 0.5f
            page.translationX = page.width * -position
            page.scaleX = scale
            page.scaleY = scale
        }
    }

    private companion object {
        const val MIN_SCALE = 0.75f
    }
}

/** Zoom out: the leaving page grows and fades out in place. */
class Action4 : Action() {
    override fun onTransform(page: View, position: Float) {
        val scale = 1f + abs(position)
        page.scaleX = scale
        page.scaleY = scale
        page.pivotX = page.width * 0.5f
        page.pivotY = page.height * 0.5f
        page.alpha = if (position < -1f || position > 1f) 0f else 1f - (scale - 1f)
        if (position == -1f) page.translationX = page.width * -1f
    }
}

/** Zoom in: the coming page grows from the centre, the leaving one shrinks away. */
class Action5 : Action() {
    override fun onTransform(page: View, position: Float) {
        val scale = if (position < 0f) position + 1f else abs(1f - position)
        page.scaleX = scale
        page.scaleY = scale
        page.pivotX = page.width * 0.5f
        page.pivotY = page.height * 0.5f
        page.alpha = if (position < -1f || position > 1f) 0f else 1f - (scale - 1f)
    }
}

/** Flip horizontal: pages turn like a card about the vertical axis. */
class Action6 : Action() {
    override fun onTransform(page: View, position: Float) {
        val rotation = 180f * position
        page.alpha = if (rotation > 90f || rotation < -90f) 0f else 1f
        page.pivotX = page.width * 0.5f
        page.pivotY = page.height * 0.5f
        page.rotationY = rotation
        // Only the front face may take touches.
        page.visibility = if (position > -0.5f && position < 0.5f) View.VISIBLE else View.INVISIBLE
    }
}

/** Flip vertical: pages turn like a card about the horizontal axis. */
class Action7 : Action() {
    override fun onTransform(page: View, position: Float) {
        val rotation = -180f * position
        page.alpha = if (rotation > 90f || rotation < -90f) 0f else 1f
        page.pivotX = page.width * 0.5f
        page.pivotY = page.height * 0.5f
        page.rotationX = rotation
        page.visibility = if (position > -0.5f && position < 0.5f) View.VISIBLE else View.INVISIBLE
    }
}

/** Rotate down: pages swing about a point below their bottom edge. */
class Action8 : Action() {
    override val isPagingEnabled = true
    override fun onTransform(page: View, position: Float) {
        page.pivotX = page.width * 0.5f
        page.pivotY = page.height.toFloat()
        page.rotation = ROT_MOD * position * -1.25f
    }
}

/** Rotate up: pages swing about a point above their top edge. */
class Action9 : Action() {
    override val isPagingEnabled = true
    override fun onTransform(page: View, position: Float) {
        page.pivotX = page.width * 0.5f
        page.pivotY = 0f
        page.translationX = 0f
        page.rotation = ROT_MOD * position
    }
}

/** Accordion: pages fold in from their outer edge. */
class Action10 : Action() {
    override fun onTransform(page: View, position: Float) {
        page.pivotX = if (position < 0f) 0f else page.width.toFloat()
        page.scaleX = if (position < 0f) 1f + position else 1f - position
    }
}

private const val ROT_MOD = -15f
