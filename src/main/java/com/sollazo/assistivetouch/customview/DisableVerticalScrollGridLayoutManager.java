/*
 * A grid layout manager, created from XML attributes, that reports vertical scrolling as never
 * possible, so the RecyclerView using it does not scroll its rows itself.
 */
package com.sollazo.assistivetouch.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public final class DisableVerticalScrollGridLayoutManager extends GridLayoutManager {
    public DisableVerticalScrollGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
