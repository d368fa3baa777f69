/*
 * Binds a FrameLayout root to a single required ShapeableImageView child. bind looks up that one
 * id and throws, naming the id, if it is absent. Otherwise it casts the root and stores both views
 * in final fields.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.sollazo.assistivetouch.R;

public final class MoveViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ShapeableImageView btnMoveView;

  private MoveViewBinding(@NonNull FrameLayout rootView,
      @NonNull ShapeableImageView btnMoveView) {
    this.rootView = rootView;
    this.btnMoveView = btnMoveView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With only one lookup, the failure path always names btnMoveView; the root cast after a
   * successful lookup throws ClassCastException if the root is not a FrameLayout.
   */
  @NonNull
  public static MoveViewBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.btnMoveView;
      ShapeableImageView btnMoveView = ViewBindings.findChildViewById(rootView, id);
      if (btnMoveView == null) {
        break missingId;
      }

      return new MoveViewBinding((FrameLayout) rootView, btnMoveView);
    }
    // id can only hold btnMoveView here, since that is the sole lookup that can break out of the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
