/*
 * Binds a layout whose root is an AppCompatTextView with no children. textView and getRoot
 * therefore hold the same object. inflate builds the layout, optionally adds it to the parent, and
 * passes the root to bind, which only checks it for null and casts it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.sollazo.assistivetouch.R;

public final class ItemAppDrawerBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView textView;

  private ItemAppDrawerBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by hand after inflating, because inflating with attach set to true
    // returns the parent, and the cast in bind would then fail.
    View root = inflater.inflate(R.layout.item_app_drawer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppDrawerBinding bind(@NonNull View rootView) {
    // Explicit null check, because with no child lookup nothing else would reject a null root
    // before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view class throws ClassCastException here.
    AppCompatTextView textView = (AppCompatTextView) rootView;

    return new ItemAppDrawerBinding((AppCompatTextView) rootView, textView);
  }
}
