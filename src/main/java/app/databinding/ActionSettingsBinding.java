/*
 * Holds typed references to the controls of a settings layout whose root is a ScrollView, so
 * callers reach each view through a final field instead of repeated id lookups. The static bind
 * method is the only way to get an instance. It searches the given root for twelve child ids in a
 * fixed order and stops at the first one that is absent, throwing an exception. When every id is
 * found, it passes all the views to the private constructor. getRoot later returns the same root
 * that was passed to bind, typed as ScrollView.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.sollazo.assistivetouch.R;

public final class ActionSettingsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it with the narrower ScrollView
   * type instead of plain View.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is final and set once from a lookup that bind has already checked, so
   * none of them is null on a built instance.
   */
  @NonNull
  public final AppCompatTextView btnAppDrawerSearchType;

  @NonNull
  public final AppCompatTextView btnAppDrawerStyle;

  @NonNull
  public final AppCompatTextView btnChangeActionColor;

  @NonNull
  public final AppCompatTextView btnChangeBackgroundImage;

  @NonNull
  public final AppCompatTextView btnChangeColorPanel;

  @NonNull
  public final AppCompatTextView btnIconPackForIcon;

  @NonNull
  public final AppCompatTextView btnPagerAnimation;

  @NonNull
  public final AppCompatTextView btnResetDefault;

  @NonNull
  public final FrameLayout panelDemo;

  @NonNull
  public final FragmentContainerView panelSettingsFragment;

  @NonNull
  public final Slider seekBarCorner;

  @NonNull
  public final TextView txtCornerValue;

  /**
   * Private so that instances come only from bind, after every view has been found; the argument
   * order must match the field order used in the call at the end of bind.
   */
  private ActionSettingsBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatTextView btnAppDrawerSearchType,
      @NonNull AppCompatTextView btnAppDrawerStyle, @NonNull AppCompatTextView btnChangeActionColor,
      @NonNull AppCompatTextView btnChangeBackgroundImage,
      @NonNull AppCompatTextView btnChangeColorPanel, @NonNull AppCompatTextView btnIconPackForIcon,
      @NonNull AppCompatTextView btnPagerAnimation, @NonNull AppCompatTextView btnResetDefault,
      @NonNull FrameLayout panelDemo, @NonNull FragmentContainerView panelSettingsFragment,
      @NonNull Slider seekBarCorner, @NonNull TextView txtCornerValue) {
    this.rootView = rootView;
    this.btnAppDrawerSearchType = btnAppDrawerSearchType;
    this.btnAppDrawerStyle = btnAppDrawerStyle;
    this.btnChangeActionColor = btnChangeActionColor;
    this.btnChangeBackgroundImage = btnChangeBackgroundImage;
    this.btnChangeColorPanel = btnChangeColorPanel;
    this.btnIconPackForIcon = btnIconPackForIcon;
    this.btnPagerAnimation = btnPagerAnimation;
    this.btnResetDefault = btnResetDefault;
    this.panelDemo = panelDemo;
    this.panelSettingsFragment = panelSettingsFragment;
    this.seekBarCorner = seekBarCorner;
    this.txtCornerValue = txtCornerValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Fails at the first absent id in declaration order. For example, if btnChangeActionColor is
   * missing, the two buttons before it were found, the nine after it are never searched for, and
   * the message names btnChangeActionColor.
   */
  @NonNull
  public static ActionSettingsBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.btnAppDrawerSearchType;
      // findChildViewById searches the descendants of the root and returns null when no view has
      // the id, which is what the break tests for.
      AppCompatTextView btnAppDrawerSearchType = ViewBindings.findChildViewById(rootView, id);
      if (btnAppDrawerSearchType == null) {
        break missingId;
      }

      id = R.id.btnAppDrawerStyle;
      AppCompatTextView btnAppDrawerStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnAppDrawerStyle == null) {
        break missingId;
      }

      id = R.id.btnChangeActionColor;
      AppCompatTextView btnChangeActionColor = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeActionColor == null) {
        break missingId;
      }

      id = R.id.btnChangeBackgroundImage;
      AppCompatTextView btnChangeBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeBackgroundImage == null) {
        break missingId;
      }

      id = R.id.btnChangeColorPanel;
      AppCompatTextView btnChangeColorPanel = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeColorPanel == null) {
        break missingId;
      }

      id = R.id.btnIconPackForIcon;
      AppCompatTextView btnIconPackForIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnIconPackForIcon == null) {
        break missingId;
      }

      id = R.id.btnPagerAnimation;
      AppCompatTextView btnPagerAnimation = ViewBindings.findChildViewById(rootView, id);
      if (btnPagerAnimation == null) {
        break missingId;
      }

      id = R.id.btnResetDefault;
      AppCompatTextView btnResetDefault = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDefault == null) {
        break missingId;
      }

      id = R.id.panelDemo;
      FrameLayout panelDemo = ViewBindings.findChildViewById(rootView, id);
      if (panelDemo == null) {
        break missingId;
      }

      id = R.id.panelSettingsFragment;
      // Only the presence of the container view is checked here; whatever it will later host plays
      // no part in binding.
      FragmentContainerView panelSettingsFragment = ViewBindings.findChildViewById(rootView, id);
      if (panelSettingsFragment == null) {
        break missingId;
      }

      id = R.id.seekBarCorner;
      Slider seekBarCorner = ViewBindings.findChildViewById(rootView, id);
      if (seekBarCorner == null) {
        break missingId;
      }

      id = R.id.txtCornerValue;
      TextView txtCornerValue = ViewBindings.findChildViewById(rootView, id);
      if (txtCornerValue == null) {
        break missingId;
      }

      // The root cast runs only after all twelve lookups succeed; a root that is not a ScrollView
      // throws ClassCastException here instead of the missing-view exception.
      return new ActionSettingsBinding((ScrollView) rootView, btnAppDrawerSearchType,
          btnAppDrawerStyle, btnChangeActionColor, btnChangeBackgroundImage, btnChangeColorPanel,
          btnIconPackForIcon, btnPagerAnimation, btnResetDefault, panelDemo,
          panelSettingsFragment, seekBarCorner, txtCornerValue);
    }
    // Reached only through a break, so id still holds the id that failed; getResourceName turns it
    // into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
