/*
 * Binds a LinearLayout root to one required RecyclerView child. bind looks up that single id and
 * throws with its resource name if it is absent. Otherwise it casts the root and keeps both views
 * in final fields.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollazo.assistivetouch.R;

public final class RecyclerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private RecyclerLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The only failure reported by name is a missing recyclerView; a found child under a root that
   * is not a LinearLayout fails with ClassCastException at the cast below.
   */
  @NonNull
  public static RecyclerLayoutBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.recyclerView;
      // Searches the descendants of the root, so the RecyclerView need not be a direct child.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new RecyclerLayoutBinding((LinearLayout) rootView, recyclerView);
    }
    // Only the recyclerView lookup can break out, so id always names it here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
