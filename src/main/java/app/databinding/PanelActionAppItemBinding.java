/*
 * Binds a layout whose root view is a RecyclerView. inflate creates the view from its layout
 * resource, adds it to the parent only when asked, and hands it to bind. bind checks the root for
 * null and casts it, with no child lookups.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.sollazo.assistivetouch.R;

/**
 * The root is itself the only bound view, so rvPanelApp and getRoot() return the same object.
 */
public final class PanelActionAppItemBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView rvPanelApp;

  /**
   * The parameter named recyclerView is stored in rvPanelApp; bind passes the same cast root for
   * both arguments.
   */
  private PanelActionAppItemBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.rvPanelApp = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToParent false and then adds the view itself, because inflating with
   * attach set to true returns the parent, which bind would then cast to RecyclerView.
   */
  @NonNull
  public static PanelActionAppItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.panel_action_app_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelActionAppItemBinding bind(@NonNull View rootView) {
    // Explicit null check, since no child lookup runs that would otherwise reject a null root
    // before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView throws ClassCastException here.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new PanelActionAppItemBinding((RecyclerView) rootView, recyclerView);
  }
}
