/*
 * Binds a TouchPanelView root to two required children: a RecyclerView and a ViewPager2. bind
 * looks up actionPanel first and then mainPanel, and throws with the resource name of the first
 * one missing. When both are found, it casts the root and stores all three views in final fields.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollazo.assistivetouch.R;
import com.sollazo.assistivetouch.customview.TouchPanelView;

public final class TouchPanelBinding implements ViewBinding {
  @NonNull
  private final TouchPanelView rootView;

  @NonNull
  public final RecyclerView actionPanel;

  @NonNull
  public final ViewPager2 mainPanel;

  /**
   * Private so that both child fields are set only after bind has checked them against null.
   */
  private TouchPanelBinding(@NonNull TouchPanelView rootView,
      @NonNull RecyclerView actionPanel, @NonNull ViewPager2 mainPanel) {
    this.rootView = rootView;
    this.actionPanel = actionPanel;
    this.mainPanel = mainPanel;
  }

  @Override
  @NonNull
  public TouchPanelView getRoot() {
    return rootView;
  }

  /**
   * If actionPanel is missing, mainPanel is never searched for and the exception names
   * actionPanel; with both present, a root that is not a TouchPanelView throws ClassCastException
   * at the final cast.
   */
  @NonNull
  public static TouchPanelBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.actionPanel;
      RecyclerView actionPanel = ViewBindings.findChildViewById(rootView, id);
      if (actionPanel == null) {
        break missingId;
      }

      id = R.id.mainPanel;
      // The result is cast to ViewPager2 here, so a view with this id of another class fails with
      // ClassCastException.
      ViewPager2 mainPanel = ViewBindings.findChildViewById(rootView, id);
      if (mainPanel == null) {
        break missingId;
      }

      return new TouchPanelBinding((TouchPanelView) rootView, actionPanel, mainPanel);
    }
    // id holds whichever of the two lookups failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
