/*
 * An image view that tints its image from a color state list, read from XML or passed in, and
 * picks the color again for the current drawable state whenever that state changes.
 */
package com.sollazo.assistivetouch.customview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView

import com.sollazo.assistivetouch.R

@SuppressLint("AppCompatCustomView")
class TintableImageView : ImageView {

    private var tintList: ColorStateList? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet, defStyle: Int = 0) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0)

        // Reads index 0 of the styleable array; when it is unset the list is null and tinting
        // stays off.
        tintList = a.getColorStateList(0)

        a.recycle()
    }

    private fun applyTint() {
        setColorFilter(tintList!!.getColorForState(drawableState, 0))
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Only a stateful list needs reapplying here; a plain list keeps the color set once.
        if (tintList != null && tintList!!.isStateful) {
            applyTint()
        }
    }

    fun setColorFilter(tint: ColorStateList) {
        tintList = tint
        // getColorForState falls back to 0 when no state in the list matches.
        super.setColorFilter(tintList!!.getColorForState(drawableState, 0))
    }
}
