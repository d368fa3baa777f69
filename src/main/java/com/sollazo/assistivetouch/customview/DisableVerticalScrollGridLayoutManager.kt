/*
 * Makes a grid layout that RecyclerView can never scroll vertically, built from the XML-style
 * constructor arguments that configure the grid.
 */
package com.sollazo.assistivetouch.customview

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager

class DisableVerticalScrollGridLayoutManager(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
    : GridLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    override fun canScrollVertically(): Boolean {
        return false
    }
}
