/*
 * Adds equal spacing between grid columns and rows, and optionally around the outside, by setting
 * each item's offsets from its column and from whether it is in the first row.
 */
package com.sollazo.assistivetouch.customview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // With spanCount 4 and spacing 10 the columns get left/right offsets of 10/2, 8/5, 5/7
            // and 3/10: rounding shifts the split inside each pair, but every gap and edge is
            // exactly 10.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) {
                outRect.top = spacing;
            }
            // Every row gets spacing below, so rows are spacing apart and the last one keeps an edge.
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            // Without edges only rows after the first get a top offset, so the first row sits
            // flush with the top and there is no bottom space.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
