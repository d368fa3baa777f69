/*
 * Checks the page transformers that Int.createAction returns. Every index of
 * R.array.array_transformer must map to its own class, and indices outside that list map to
 * ActionDefault. A second test runs several transformers on one laid-out View and asserts the
 * properties each one sets.
 */
package action

import android.view.View
import app.util.createAction
import com.sollazo.assistivetouch.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActionTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachIndexOfTheEffectListGetsItsTransformerAndOthersTheDefault() {
        val names = app.resources.getStringArray(R.array.array_transformer)
        val expected = listOf(
            ActionDefault::class, Action1::class, Action2::class, Action3::class, Action4::class,
            Action5::class, Action6::class, Action7::class, Action8::class, Action9::class, Action10::class
        )
        // The resource list and the class list must keep the same length, 11 entries here, so an
        // effect added to one needs adding to the other.
        assertEquals(names.size, expected.size)
        // The effect name from the resource is the failure message, so a mismatch names the entry.
        expected.forEachIndexed { index, type -> assertEquals(names[index], type, index.createAction()::class) }
        // Both neighbours of the valid range, -1 and names.size, fall back to ActionDefault.
        assertEquals(ActionDefault::class, (-1).createAction()::class)
        assertEquals(ActionDefault::class, names.size.createAction()::class)
    }

    @Test
    fun transformersGiveTheEffectTheirNameSays() {
        // layout gives the page a width of 200 and a height of 100 without a parent, so offsets
        // based on width have real numbers.
        val page = View(app).apply { layout(0, 0, 200, 100) }

        Action1().transformPage(page, 0.5f)
        assertEquals(45f, page.rotationY, 0.01f)
        assertEquals(0f, page.pivotX, 0.01f)
        assertEquals(0f, page.translationX, 0.01f)

        // Depth: the page behind stays in place, shrinks and fades.
        Action3().transformPage(page, 0.5f)
        assertEquals(0.875f, page.scaleX, 0.001f)
        assertEquals(0.5f, page.alpha, 0.001f)
        // -100 is minus the 200 px width times 0.5, which cancels the slide and keeps the page in
        // place.
        assertEquals(-100f, page.translationX, 0.01f)

        // Flip horizontal past the edge: the back face is hidden.
        Action6().transformPage(page, 0.75f)
        assertEquals(135f, page.rotationY, 0.01f)
        assertEquals(0f, page.alpha, 0.001f)
        assertEquals(View.INVISIBLE, page.visibility)

        // Accordion: folded from its outer edge, held over the page in view.
        Action10().transformPage(page, -0.5f)
        assertEquals(0.5f, page.scaleX, 0.001f)
        assertEquals(0f, page.pivotX, 0.01f)
        // 100 is minus the 200 px width times -0.5.
        assertEquals(100f, page.translationX, 0.01f)

        // The View still carries what the earlier transformers set, so these asserts prove
        // ActionDefault resets rotation, scale, offset, alpha and visibility.
        ActionDefault().transformPage(page, 0.5f)
        assertEquals(0f, page.rotationY, 0.01f)
        assertEquals(1f, page.scaleX, 0.001f)
        assertEquals(0f, page.translationX, 0.01f)
        assertEquals(1f, page.alpha, 0.001f)
        assertEquals(View.VISIBLE, page.visibility)
    }
}
