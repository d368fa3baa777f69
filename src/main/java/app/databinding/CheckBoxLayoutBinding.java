/*
 * Wraps a view whose root is itself a FrameLayout with no children to look up, so the field layout
 * and getRoot hold the same object.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class CheckBoxLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout layout;

  private CheckBoxLayoutBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout layout) {
    this.rootView = rootView;
    this.layout = layout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckBoxLayoutBinding bind(@NonNull View rootView) {
    // Checked explicitly because no child lookup runs that would fail on a null root; the message
    // names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a FrameLayout throws ClassCastException here.
    FrameLayout layout = (FrameLayout) rootView;

    return new CheckBoxLayoutBinding((FrameLayout) rootView, layout);
  }
}
