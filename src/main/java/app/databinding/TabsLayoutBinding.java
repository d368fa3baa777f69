/*
 * Binds a root of any view type to one required TabLayout child. bind throws with the resource
 * name when the child is absent, and otherwise stores the root and the TabLayout unchanged.
 */
package app.databinding;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollazo.assistivetouch.R;

public final class TabsLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TabLayout tabs;

  /**
   * rootView is kept as plain View, so getRoot offers no narrower type to callers.
   */
  private TabsLayoutBinding(@NonNull View rootView, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Unlike the other bind methods shown, the root is passed through without a cast, so the only
   * way to fail is a missing tabs id.
   */
  @NonNull
  public static TabsLayoutBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.tabs;
      // A view with id tabs that is not a TabLayout throws ClassCastException at this assignment
      // rather than being reported as missing.
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      return new TabsLayoutBinding(rootView, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
