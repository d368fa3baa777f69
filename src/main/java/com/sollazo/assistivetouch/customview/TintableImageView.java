/*
 * An ImageView that tints its image through a color filter taken from a ColorStateList, set by XML
 * attribute or in code. Whenever the drawable state changes, such as on press, the color matching
 * the new state is applied again; without a state list it acts as a plain ImageView.
 */
package com.sollazo.assistivetouch.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sollazo.assistivetouch.R;

@SuppressLint("AppCompatCustomView")
public final class TintableImageView extends ImageView {

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int deStyleAttr) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, deStyleAttr, 0);
        // Index 0 is the first attribute in the styleable; it yields null when the attribute is
        // absent, which leaves the view untinted.
        tint = array.getColorStateList(0);
        array.recycle();
    }

    private ColorStateList tint;

    private void updateTintColor() {
        //noinspection ConstantConditions
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tint != null && tint.isStateful()) updateTintColor();
    }

    /**
     * use ColorStateList otherwise only use color
     */
    public void setColorFilter(final ColorStateList tint) {
        this.tint = tint;
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }
}
