package app.list

import android.graphics.text.LineBreakConfig
import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric's legacy graphics cannot compare two paints for text measurement (the native call
 * answers false, and its Paint copies lose the text size and typeface), so every PrecomputedText
 * handed to a TextView (AppCompatTextView.setTextFuture) is rejected. Here the precomputed text is
 * usable when its layout settings match the view's, the paint being taken as equal.
 */
@Implements(PrecomputedText.Params::class)
class PrecomputedParamsShadow {

    @RealObject
    private lateinit var params: PrecomputedText.Params

    @Implementation
    protected fun checkResultUsable(
        @Suppress("UNUSED_PARAMETER") paint: TextPaint,
        textDir: TextDirectionHeuristic,
        strategy: Int,
        frequency: Int,
        @Suppress("UNUSED_PARAMETER") lineBreakConfig: LineBreakConfig
    ): Int =
        if (params.breakStrategy == strategy && params.hyphenationFrequency == frequency && params.textDirection === textDir) 2
        else 0
}
