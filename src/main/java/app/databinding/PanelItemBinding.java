/*
 * Binds a RelativeLayout root to a TintableImageView and an AppCompatTextView. inflate creates the
 * view tree from a layout resource, adds it to the parent only when asked, and passes the root to
 * bind. bind looks up the two children in order and throws, naming the first missing id, before it
 * casts the root and builds the binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollazo.assistivetouch.R;
import com.sollazo.assistivetouch.customview.TintableImageView;

public final class PanelItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TintableImageView imgAppIcon;

  @NonNull
  public final AppCompatTextView txtAppName;

  /**
   * Private so instances come only from bind, after both children have been found.
   */
  private PanelItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TintableImageView imgAppIcon, @NonNull AppCompatTextView txtAppName) {
    this.rootView = rootView;
    this.imgAppIcon = imgAppIcon;
    this.txtAppName = txtAppName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params, but attaching is left to the next step; inflating
    // with attach set to true would return the parent, and bind would search and cast it instead
    // of the new root.
    View root = inflater.inflate(R.layout.panel_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If imgAppIcon is missing, txtAppName is never looked up and the message names imgAppIcon; both
   * present but a root that is not a RelativeLayout gives ClassCastException instead.
   */
  @NonNull
  public static PanelItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.imgAppIcon;
      // The lookup result is cast to TintableImageView at this assignment, so a view with this id
      // of another class throws ClassCastException rather than counting as missing.
      TintableImageView imgAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgAppIcon == null) {
        break missingId;
      }

      id = R.id.txtAppName;
      AppCompatTextView txtAppName = ViewBindings.findChildViewById(rootView, id);
      if (txtAppName == null) {
        break missingId;
      }

      return new PanelItemBinding((RelativeLayout) rootView, imgAppIcon, txtAppName);
    }
    // id holds the id of whichever lookup failed, turned into its resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
