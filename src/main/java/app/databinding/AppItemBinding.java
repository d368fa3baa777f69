/*
 * Binds a LinearLayout root holding an ImageView and a TextView. inflate builds the view tree from
 * a layout resource and hands its root to bind. bind checks that both children exist and then
 * builds the binding, and it can also be called directly on a root that is already inflated.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollazo.assistivetouch.R;

public final class AppItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgAppIcon;

  @NonNull
  public final TextView txtAppName;

  private AppItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgAppIcon,
      @NonNull TextView txtAppName) {
    this.rootView = rootView;
    this.imgAppIcon = imgAppIcon;
    this.txtAppName = txtAppName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToParent false and adds the view afterwards, because inflating with attach
   * set to true returns the parent instead of the new root, and bind would then cast and search
   * the parent; passing the parent still lets the inflater build layout params for the root.
   */
  @NonNull
  public static AppItemBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_action_layout, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so it stays in the parent even if bind then throws for
      // a missing child.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up imgAppIcon and then txtAppName; if imgAppIcon is missing, txtAppName is not searched
   * for and the message names imgAppIcon.
   */
  @NonNull
  public static AppItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.imgAppIcon;
      ImageView imgAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgAppIcon == null) {
        break missingId;
      }

      id = R.id.txtAppName;
      TextView txtAppName = ViewBindings.findChildViewById(rootView, id);
      if (txtAppName == null) {
        break missingId;
      }

      return new AppItemBinding((LinearLayout) rootView, imgAppIcon, txtAppName);
    }
    // id holds whichever of the two lookups failed, turned into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
