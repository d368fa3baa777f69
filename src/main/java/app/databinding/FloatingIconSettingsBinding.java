/*
 * Binds a ScrollView root to eleven required children: four text buttons, a ShapeableImageView,
 * three Material Sliders and three TextViews. bind looks the ids up one by one in declaration
 * order and throws at the first one it cannot find, naming that id. Only when every lookup
 * succeeds does it call the private constructor, which stores each view in a final public field.
 * getRoot returns the root that was passed in.
 */
package app.databinding;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.slider.Slider;
import com.sollazo.assistivetouch.R;

public final class FloatingIconSettingsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, typed as the ScrollView that bind casts the root to.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public view field, set once in the constructor from a lookup that bind has already
   * checked against null.
   */
  @NonNull
  public final AppCompatTextView btnChangeFloatingIconColor;

  @NonNull
  public final AppCompatTextView btnFromGallery;

  @NonNull
  public final AppCompatTextView btnFromIconPack;

  @NonNull
  public final AppCompatTextView btnResetDefault;

  @NonNull
  public final ShapeableImageView floatingIconDemo;

  /**
   * The three Slider fields are separate controls, each found by its own id and bound
   * independently.
   */
  @NonNull
  public final Slider seekBarCorner;

  @NonNull
  public final Slider seekBarIconSize;

  @NonNull
  public final Slider seekBarTransparent;

  @NonNull
  public final TextView txtCornerValue;

  @NonNull
  public final TextView txtTouchSize;

  @NonNull
  public final TextView txtTransparentValue;

  /**
   * Reached only from bind; the parameters must stay in the same order as the arguments at the end
   * of bind, since several share a type and a swap would still compile.
   */
  private FloatingIconSettingsBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatTextView btnChangeFloatingIconColor,
      @NonNull AppCompatTextView btnFromGallery, @NonNull AppCompatTextView btnFromIconPack,
      @NonNull AppCompatTextView btnResetDefault, @NonNull ShapeableImageView floatingIconDemo,
      @NonNull Slider seekBarCorner, @NonNull Slider seekBarIconSize,
      @NonNull Slider seekBarTransparent, @NonNull TextView txtCornerValue,
      @NonNull TextView txtTouchSize, @NonNull TextView txtTransparentValue) {
    this.rootView = rootView;
    this.btnChangeFloatingIconColor = btnChangeFloatingIconColor;
    this.btnFromGallery = btnFromGallery;
    this.btnFromIconPack = btnFromIconPack;
    this.btnResetDefault = btnResetDefault;
    this.floatingIconDemo = floatingIconDemo;
    this.seekBarCorner = seekBarCorner;
    this.seekBarIconSize = seekBarIconSize;
    this.seekBarTransparent = seekBarTransparent;
    this.txtCornerValue = txtCornerValue;
    this.txtTouchSize = txtTouchSize;
    this.txtTransparentValue = txtTransparentValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * For example, if seekBarIconSize is missing, the first six lookups succeed, the next four are
   * skipped, and the exception names seekBarIconSize.
   */
  @NonNull
  public static FloatingIconSettingsBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.btnChangeFloatingIconColor;
      AppCompatTextView btnChangeFloatingIconColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeFloatingIconColor == null) {
        break missingId;
      }

      id = R.id.btnFromGallery;
      AppCompatTextView btnFromGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnFromGallery == null) {
        break missingId;
      }

      id = R.id.btnFromIconPack;
      AppCompatTextView btnFromIconPack = ViewBindings.findChildViewById(rootView, id);
      if (btnFromIconPack == null) {
        break missingId;
      }

      id = R.id.btnResetDefault;
      AppCompatTextView btnResetDefault = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDefault == null) {
        break missingId;
      }

      id = R.id.floatingIconDemo;
      // The generic lookup is cast to the declared type at this assignment, so a view with this id
      // that is not a ShapeableImageView throws ClassCastException instead of being treated as
      // missing.
      ShapeableImageView floatingIconDemo = ViewBindings.findChildViewById(rootView, id);
      if (floatingIconDemo == null) {
        break missingId;
      }

      id = R.id.seekBarCorner;
      Slider seekBarCorner = ViewBindings.findChildViewById(rootView, id);
      if (seekBarCorner == null) {
        break missingId;
      }

      id = R.id.seekBarIconSize;
      Slider seekBarIconSize = ViewBindings.findChildViewById(rootView, id);
      if (seekBarIconSize == null) {
        break missingId;
      }

      id = R.id.seekBarTransparent;
      Slider seekBarTransparent = ViewBindings.findChildViewById(rootView, id);
      if (seekBarTransparent == null) {
        break missingId;
      }

      id = R.id.txtCornerValue;
      TextView txtCornerValue = ViewBindings.findChildViewById(rootView, id);
      if (txtCornerValue == null) {
        break missingId;
      }

      id = R.id.txtTouchSize;
      TextView txtTouchSize = ViewBindings.findChildViewById(rootView, id);
      if (txtTouchSize == null) {
        break missingId;
      }

      id = R.id.txtTransparentValue;
      TextView txtTransparentValue = ViewBindings.findChildViewById(rootView, id);
      if (txtTransparentValue == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; the root cast throws ClassCastException if
      // the root is not a ScrollView.
      return new FloatingIconSettingsBinding((ScrollView) rootView, btnChangeFloatingIconColor,
          btnFromGallery, btnFromIconPack, btnResetDefault, floatingIconDemo, seekBarCorner,
          seekBarIconSize, seekBarTransparent, txtCornerValue, txtTouchSize, txtTransparentValue);
    }
    // id still holds the id that failed, because every break happens right after that id was
    // assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
