/*
 * A FrameLayout that passes the key code of every key event it dispatches to an optional listener,
 * then lets normal dispatch continue and returns its result.
 */
package com.sollazo.assistivetouch.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class TouchPanelView extends FrameLayout {

    public TouchPanelView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchPanelView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event != null && keyEventListener != null) {
            // This runs for both the press and the release of a key, and the listener gets only
            // the code, so it cannot tell the two apart.
            keyEventListener.onKey(event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }

    private KeyEventListener keyEventListener;

    public void setOnEventKey(final KeyEventListener eventKey) {
        keyEventListener = eventKey;
    }

    public interface KeyEventListener {
        void onKey(final int keyCode);
    }

}
