/*
 * A linear layout manager whose layout pass catches IndexOutOfBoundsException from the superclass
 * and returns without rethrowing, so these errors never reach RecyclerView.
 */
package com.sollazo.assistivetouch.customview

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean)
    : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Index errors raised while laying out children are ignored
        }
    }
}
