/*
 * A frame layout that passes the key code of every key event it dispatches to one optional
 * listener, then lets normal dispatch run and decide the return value.
 */
package com.sollazo.assistivetouch.customview

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class TouchPanelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private var eventKeyListener: KeyEventListener? = null

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            // Both down and up events reach the listener.
            eventKeyListener?.onKeyEvent(event.keyCode)
        }
        return super.dispatchKeyEvent(event)
    }

    fun setOnEventKey(eventKey: KeyEventListener) {
        eventKeyListener = eventKey
    }

    interface KeyEventListener {
        fun onKeyEvent(keyCode: Int)
    }
}
