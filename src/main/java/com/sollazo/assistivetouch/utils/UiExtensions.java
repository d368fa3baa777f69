package com.sollazo.assistivetouch.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.PrecomputedTextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class UiExtensions {

    public static final void setTextAsync(AppCompatTextView textView, String text) {
        // Null or empty text returns early without touching the view, so the view keeps its
        // previous text rather than being cleared.
        if (!(text == null || text.length() == 0)) {
            PrecomputedTextCompat.Params textMetricsParamsCompat = textView.getTextMetricsParamsCompat();
            // Text is laid out in the background using the view's current metrics params. A null
            // executor uses the library's default, and the view waits for the result when it next
            // measures.
            textView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, textMetricsParamsCompat, null));
        }
    }

    public static final MaterialAlertDialogBuilder createDialogBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context);
    }

    /**
     * Returns null when the package is not installed or the lookup fails, because every exception
     * is swallowed.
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
     * Modes 1 to 10 each select one animator; any other value, including 0 and negatives, gives
     * the default.
     */
    public static final b.a.a.a createAnimator(int mode) {
        b.a.a.a animator;
        switch (mode) {
            case 1:
                animator = new b.a.a.d_2(0, 1, null);
                break;
            case 2:
                animator = new b.a.a.c_2();
                break;
            case 3:
                animator = new b.a.a.j();
                break;
            case 4:
                animator = new b.a.a.l();
                break;
            case 5:
                animator = new b.a.a.f_2();
                break;
            case 6:
                animator = new b.a.a.k();
                break;
            case 7:
                animator = new b.a.a.g_2();
                break;
            case 8:
                animator = new b.a.a.b_2();
                break;
            case 9:
                animator = new b.a.a.h_2();
                break;
            case 10:
                animator = new b.a.a.i();
                break;
            default:
                animator = new b.a.a.e_2();
                break;
        }
        return animator;
    }
}
