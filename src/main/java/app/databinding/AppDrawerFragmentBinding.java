/*
 * Binds a LinearLayout root to four required children: a linear progress indicator, a
 * RecyclerView, a FrameLayout and a SearchView. bind looks them up in that order. It builds the
 * binding only when all four are present, and otherwise throws with the resource name of the first
 * missing id.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sollazo.assistivetouch.R;

public final class AppDrawerFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout; bind casts the supplied root to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout searchLayout;

  @NonNull
  public final SearchView searchView;

  private AppDrawerFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator progressBar, @NonNull RecyclerView recyclerView,
      @NonNull FrameLayout searchLayout, @NonNull SearchView searchView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.searchLayout = searchLayout;
    this.searchView = searchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A missing id cuts the search short: if search_layout is absent, searchView is never looked up
   * and the exception names search_layout.
   */
  @NonNull
  public static AppDrawerFragmentBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The lookup follows the resource id search_layout, which is spelled differently from the
      // field searchLayout, so renaming one does not rename the other.
      id = R.id.search_layout;
      FrameLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout, even when all four
      // children were found.
      return new AppDrawerFragmentBinding((LinearLayout) rootView, progressBar, recyclerView,
          searchLayout, searchView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
