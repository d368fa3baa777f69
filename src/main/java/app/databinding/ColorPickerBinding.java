package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.sollazo.assistivetouch.R;

/**
 * Holds the colour picker screen rooted in a LinearLayout: the wheel, its bars and two buttons.
 */
public final class ColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnChangeColor;

  @NonNull
  public final Button btnResetDefault;

  @NonNull
  public final ColorPicker colorPicker;

  @NonNull
  public final OpacityBar opacityBar;

  @NonNull
  public final SVBar svBar;

  private ColorPickerBinding(@NonNull LinearLayout rootView, @NonNull Button btnChangeColor,
      @NonNull Button btnResetDefault, @NonNull ColorPicker colorPicker,
      @NonNull OpacityBar opacityBar, @NonNull SVBar svBar) {
    this.rootView = rootView;
    this.btnChangeColor = btnChangeColor;
    this.btnResetDefault = btnResetDefault;
    this.colorPicker = colorPicker;
    this.opacityBar = opacityBar;
    this.svBar = svBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false and adds the view by hand, so bind gets the new root and
   * not parent. parent may be null only when attachToParent is false.
   */
  @NonNull
  public static ColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first absent view, and ClassCastException if rootView is
   * not a LinearLayout.
   */
  @NonNull
  public static ColorPickerBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.btnChangeColor;
      Button btnChangeColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeColor == null) {
        break missingId;
      }

      id = R.id.btnResetDefault;
      Button btnResetDefault = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDefault == null) {
        break missingId;
      }

      id = R.id.colorPicker;
      ColorPicker colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      id = R.id.opacityBar;
      OpacityBar opacityBar = ViewBindings.findChildViewById(rootView, id);
      if (opacityBar == null) {
        break missingId;
      }

      id = R.id.svBar;
      SVBar svBar = ViewBindings.findChildViewById(rootView, id);
      if (svBar == null) {
        break missingId;
      }

      return new ColorPickerBinding((LinearLayout) rootView, btnChangeColor, btnResetDefault,
          colorPicker, opacityBar, svBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
