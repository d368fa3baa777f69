/*
 * A text view that is always measured square, sized from its measure specs rather than from its
 * text.
 */
package com.sollazo.assistivetouch.customview

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.max

class SquareTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        super.onMeasure(widthMeasureSpec, widthMeasureSpec)

        // Uses the spec sizes, not the measured text: a width spec of 200 and a height spec of 120
        // give 200 by 200.
        val size = max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))

        setMeasuredDimension(size, size)
    }
}
