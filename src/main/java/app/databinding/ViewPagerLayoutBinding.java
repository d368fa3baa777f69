/*
 * Binds a FrameLayout root to one required ViewPager2 child. bind looks up that id, throws with
 * its resource name if it is absent, and otherwise casts the root and stores both views in final
 * fields.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.sollazo.assistivetouch.R;

public final class ViewPagerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private so that viewPager is set only after bind has found it.
   */
  private ViewPagerLayoutBinding(@NonNull FrameLayout rootView, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Only a missing viewPager is reported by name; a found child under a root that is not a
   * FrameLayout fails with ClassCastException at the cast below.
   */
  @NonNull
  public static ViewPagerLayoutBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.viewPager;
      // A view with this id that is not a ViewPager2 throws ClassCastException at this assignment
      // instead of being treated as missing.
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new ViewPagerLayoutBinding((FrameLayout) rootView, viewPager);
    }
    // Only one lookup can break, so id always refers to viewPager here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
