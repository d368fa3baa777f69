/*
 * Unrelated static UI helpers that share no state: laying out text off the main thread, creating a
 * Material dialog builder, looking up an app icon by package name, and choosing an animation
 * Action by mode number.
 */
package com.sollazo.assistivetouch.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import action.Action;
import action.Action1;
import action.Action10;
import action.Action2;
import action.Action3;
import action.Action4;
import action.Action5;
import action.Action6;
import action.Action7;
import action.Action8;
import action.Action9;
import action.ActionDefault;

public final class UiExtensions {

    public static final void setTextAsync(AppCompatTextView textView, String text) {
        // With null or empty text the method returns without touching the view, so the earlier
        // text stays shown.
        if (!(text == null || text.length() == 0)) {
            // The text is precomputed with the view's own metrics. The null executor makes
            // PrecomputedTextCompat use its default background executor, and setTextFuture applies
            // the result when the view next measures.
            PrecomputedTextCompat.Params textMetricsParamsCompat = textView.getTextMetricsParamsCompat();
            textView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, textMetricsParamsCompat, null));
        }
    }

    public static final MaterialAlertDialogBuilder createDialogBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context);
    }

    /**
     * Returns null when the package is not installed or the lookup throws anything, because every
     * exception is swallowed.
     */
    public static final Drawable getIconFromPackageName(Context context, String packageName) {
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception ignore) {
        }
        return icon;
    }

    /**
     * Modes 1 through 10 select Action1 through Action10. Any other value, such as 0 or 11, gives
     * ActionDefault. A new instance is returned on each call.
     */
    public static final Action createAnimator(int mode) {
        Action animator;
        switch (mode) {
            case 1:
                animator = new Action1();
                break;
            case 2:
                animator = new Action2();
                break;
            case 3:
                animator = new Action3();
                break;
            case 4:
                animator = new Action4();
                break;
            case 5:
                animator = new Action5();
                break;
            case 6:
                animator = new Action6();
                break;
            case 7:
                animator = new Action7();
                break;
            case 8:
                animator = new Action8();
                break;
            case 9:
                animator = new Action9();
                break;
            case 10:
                animator = new Action10();
                break;
            default:
                animator = new ActionDefault();
                break;
        }
        return animator;
    }
}
