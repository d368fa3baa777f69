package com.sollazo.assistivetouch.customview

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean)
    : LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * Only IndexOutOfBoundsException is swallowed; any other exception from the parent still
     * propagates.
     */
    override fun X0(recycler: RecyclerView.w_2?, state: RecyclerView.c0_2) {
        try {
            super.X0(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Index errors raised while laying out children are ignored
        }
    }
}
