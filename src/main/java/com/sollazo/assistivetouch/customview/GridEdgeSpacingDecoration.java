/*
 * Spaces grid cells evenly across columns, using a separate edgeSpacing value for the vertical
 * offsets; includeEdge chooses whether the outer edges also receive spacing.
 */
package com.sollazo.assistivetouch.customview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridEdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final int edgeSpacing;
    private final boolean includeEdge;

    public GridEdgeSpacingDecoration(int spanCount, int spacing, int edgeSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // With spanCount 3 and spacing 12, the columns get left/right offsets of 12/4, 8/8 and
            // 4/12, so both outer edges and each inner gap total 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) {
                outRect.top = edgeSpacing;
            }
            outRect.bottom = edgeSpacing;
        } else {
            // Without edges the same numbers give 0/8, 4/4 and 8/0: inner gaps stay 12 and the
            // outer edges are zero.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            if (position >= spanCount) {
                outRect.top = edgeSpacing;
            }
        }
    }
}
