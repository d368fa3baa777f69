/*
 * Wraps the views of R.layout.settings in typed, non-null fields. Either inflate builds the tree
 * from that layout, adds it to parent if asked and passes it to bind, or a caller hands an
 * existing tree straight to bind. bind looks up each of the 24 children by id below the root,
 * stopping at the first one that is absent, and only then calls the private constructor. An
 * instance holds no state beyond these final references, so it can be used as soon as inflate or
 * bind returns.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sollazo.assistivetouch.R;

/**
 * Holds the main settings screen rooted in a LinearLayout: toolbar, switches and clickable rows.
 */
public final class SettingsBinding implements ViewBinding {
  /**
   * Kept as LinearLayout, the type bind casts to, so getRoot hands callers a LinearLayout with no
   * cast of their own.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every field is public final and set once by the constructor; because bind builds an instance
   * only after all lookups succeed, none of them is null on an instance callers receive.
   */
  @NonNull
  public final AppCompatTextView btnChangeLog;

  @NonNull
  public final AppCompatTextView btnCustomPanel;

  @NonNull
  public final AppCompatTextView btnDoubleTap;

  /**
   * Six of the children are SwitchMaterial, so callers get a checked state on them, while the
   * other rows are AppCompatTextView with text only.
   */
  @NonNull
  public final SwitchMaterial btnHideTouchIconWhileRecording;

  @NonNull
  public final SwitchMaterial btnKeepService;

  @NonNull
  public final SwitchMaterial btnLockFloatingIconPosition;

  @NonNull
  public final AppCompatTextView btnLongPress;

  @NonNull
  public final AppCompatTextView btnMoreApp;

  @NonNull
  public final AppCompatTextView btnNightMode;

  @NonNull
  public final AppCompatTextView btnRateApp;

  @NonNull
  public final AppCompatTextView btnRemoveAds;

  @NonNull
  public final AppCompatTextView btnScreenRecorder;

  @NonNull
  public final AppCompatTextView btnShareApp;

  @NonNull
  public final AppCompatTextView btnSingleTap;

  @NonNull
  public final SwitchMaterial btnStartOnBoot;

  @NonNull
  public final AppCompatTextView btnSwipeDown;

  @NonNull
  public final AppCompatTextView btnSwipeLeft;

  @NonNull
  public final AppCompatTextView btnSwipeRight;

  @NonNull
  public final AppCompatTextView btnSwipeUp;

  @NonNull
  public final SwitchMaterial btnSwitchEasyTouch;

  @NonNull
  public final AppCompatTextView btnUninstall;

  @NonNull
  public final SwitchMaterial btnVibrate;

  /**
   * The only Toolbar; bind looks it up second to last, after all the buttons and switches.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Looked up last in bind, so its absence is reported only when every other child was present.
   */
  @NonNull
  public final AppCompatTextView txtVersionName;

  /**
   * Arguments are positional and must follow the order bind passes them. Most are
   * AppCompatTextView or SwitchMaterial, so swapping two of a kind still compiles but crosses the
   * fields.
   */
  private SettingsBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView btnChangeLog,
      @NonNull AppCompatTextView btnCustomPanel, @NonNull AppCompatTextView btnDoubleTap,
      @NonNull SwitchMaterial btnHideTouchIconWhileRecording,
      @NonNull SwitchMaterial btnKeepService, @NonNull SwitchMaterial btnLockFloatingIconPosition,
      @NonNull AppCompatTextView btnLongPress, @NonNull AppCompatTextView btnMoreApp,
      @NonNull AppCompatTextView btnNightMode, @NonNull AppCompatTextView btnRateApp,
      @NonNull AppCompatTextView btnRemoveAds, @NonNull AppCompatTextView btnScreenRecorder,
      @NonNull AppCompatTextView btnShareApp, @NonNull AppCompatTextView btnSingleTap,
      @NonNull SwitchMaterial btnStartOnBoot, @NonNull AppCompatTextView btnSwipeDown,
      @NonNull AppCompatTextView btnSwipeLeft, @NonNull AppCompatTextView btnSwipeRight,
      @NonNull AppCompatTextView btnSwipeUp, @NonNull SwitchMaterial btnSwitchEasyTouch,
      @NonNull AppCompatTextView btnUninstall, @NonNull SwitchMaterial btnVibrate,
      @NonNull Toolbar toolbar, @NonNull AppCompatTextView txtVersionName) {
    // The constructor copies its arguments without checking them, so the non-null promise on the
    // fields depends on bind alone.
    this.rootView = rootView;
    this.btnChangeLog = btnChangeLog;
    this.btnCustomPanel = btnCustomPanel;
    this.btnDoubleTap = btnDoubleTap;
    this.btnHideTouchIconWhileRecording = btnHideTouchIconWhileRecording;
    this.btnKeepService = btnKeepService;
    this.btnLockFloatingIconPosition = btnLockFloatingIconPosition;
    this.btnLongPress = btnLongPress;
    this.btnMoreApp = btnMoreApp;
    this.btnNightMode = btnNightMode;
    this.btnRateApp = btnRateApp;
    this.btnRemoveAds = btnRemoveAds;
    this.btnScreenRecorder = btnScreenRecorder;
    this.btnShareApp = btnShareApp;
    this.btnSingleTap = btnSingleTap;
    this.btnStartOnBoot = btnStartOnBoot;
    this.btnSwipeDown = btnSwipeDown;
    this.btnSwipeLeft = btnSwipeLeft;
    this.btnSwipeRight = btnSwipeRight;
    this.btnSwipeUp = btnSwipeUp;
    this.btnSwitchEasyTouch = btnSwitchEasyTouch;
    this.btnUninstall = btnUninstall;
    this.btnVibrate = btnVibrate;
    this.toolbar = toolbar;
    this.txtVersionName = txtVersionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // For both inflate paths this is the newly inflated root; when attachToParent is true it is
    // the child that was added to parent, never parent itself.
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent type to resolve the root's layout attributes
    // against, so the root gets no layout params from the XML.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false and adds the view by hand, so bind gets the new root and
   * not parent. parent may be null only when attachToParent is false.
   */
  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here, though without attaching, lets the inflater build the root's layout
    // params for parent's type.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if a child is absent the NullPointerException is
      // thrown while root already sits in parent.
      parent.addView(root);
    }
    // bind searches below the inflated root only, so it never sees views elsewhere in parent.
    return bind(root);
  }

  /**
   * Checks each child in declaration order and throws on the first absent one. A rootView that is
   * not a LinearLayout fails on the final cast with ClassCastException.
   */
  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    // Each lookup below writes its id before searching, so whichever break fires, id names the
    // view being searched at that moment.
    missingId: {
      // Example: if btnChangeLog is found but btnCustomPanel is not, id is R.id.btnCustomPanel at
      // the break and the exception names btnCustomPanel.
      id = R.id.btnChangeLog;
      AppCompatTextView btnChangeLog = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeLog == null) {
        break missingId;
      }

      id = R.id.btnCustomPanel;
      AppCompatTextView btnCustomPanel = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomPanel == null) {
        break missingId;
      }

      id = R.id.btnDoubleTap;
      AppCompatTextView btnDoubleTap = ViewBindings.findChildViewById(rootView, id);
      if (btnDoubleTap == null) {
        break missingId;
      }

      // findChildViewById is generic, so the result is cast to SwitchMaterial at this assignment;
      // a view with this id but of another class throws ClassCastException here rather than the
      // missing-view exception.
      id = R.id.btnHideTouchIconWhileRecording;
      SwitchMaterial btnHideTouchIconWhileRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnHideTouchIconWhileRecording == null) {
        break missingId;
      }

      id = R.id.btnKeepService;
      SwitchMaterial btnKeepService = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepService == null) {
        break missingId;
      }

      id = R.id.btnLockFloatingIconPosition;
      SwitchMaterial btnLockFloatingIconPosition = ViewBindings.findChildViewById(rootView, id);
      if (btnLockFloatingIconPosition == null) {
        break missingId;
      }

      id = R.id.btnLongPress;
      AppCompatTextView btnLongPress = ViewBindings.findChildViewById(rootView, id);
      if (btnLongPress == null) {
        break missingId;
      }

      id = R.id.btnMoreApp;
      AppCompatTextView btnMoreApp = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreApp == null) {
        break missingId;
      }

      id = R.id.btnNightMode;
      AppCompatTextView btnNightMode = ViewBindings.findChildViewById(rootView, id);
      if (btnNightMode == null) {
        break missingId;
      }

      id = R.id.btnRateApp;
      AppCompatTextView btnRateApp = ViewBindings.findChildViewById(rootView, id);
      if (btnRateApp == null) {
        break missingId;
      }

      id = R.id.btnRemoveAds;
      AppCompatTextView btnRemoveAds = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveAds == null) {
        break missingId;
      }

      id = R.id.btnScreenRecorder;
      AppCompatTextView btnScreenRecorder = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenRecorder == null) {
        break missingId;
      }

      id = R.id.btnShareApp;
      AppCompatTextView btnShareApp = ViewBindings.findChildViewById(rootView, id);
      if (btnShareApp == null) {
        break missingId;
      }

      id = R.id.btnSingleTap;
      AppCompatTextView btnSingleTap = ViewBindings.findChildViewById(rootView, id);
      if (btnSingleTap == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of the field names, not in the order the views appear on
      // screen, so the reported view is the first absent one in that order.
      id = R.id.btnStartOnBoot;
      SwitchMaterial btnStartOnBoot = ViewBindings.findChildViewById(rootView, id);
      if (btnStartOnBoot == null) {
        break missingId;
      }

      id = R.id.btnSwipeDown;
      AppCompatTextView btnSwipeDown = ViewBindings.findChildViewById(rootView, id);
      if (btnSwipeDown == null) {
        break missingId;
      }

      id = R.id.btnSwipeLeft;
      AppCompatTextView btnSwipeLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnSwipeLeft == null) {
        break missingId;
      }

      id = R.id.btnSwipeRight;
      AppCompatTextView btnSwipeRight = ViewBindings.findChildViewById(rootView, id);
      if (btnSwipeRight == null) {
        break missingId;
      }

      id = R.id.btnSwipeUp;
      AppCompatTextView btnSwipeUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSwipeUp == null) {
        break missingId;
      }

      id = R.id.btnSwitchEasyTouch;
      SwitchMaterial btnSwitchEasyTouch = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchEasyTouch == null) {
        break missingId;
      }

      id = R.id.btnUninstall;
      AppCompatTextView btnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUninstall == null) {
        break missingId;
      }

      id = R.id.btnVibrate;
      SwitchMaterial btnVibrate = ViewBindings.findChildViewById(rootView, id);
      if (btnVibrate == null) {
        break missingId;
      }

      // If two descendants share an id, the lookup returns whichever one the view tree search
      // reaches first, and only that one is bound.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtVersionName;
      AppCompatTextView txtVersionName = ViewBindings.findChildViewById(rootView, id);
      if (txtVersionName == null) {
        break missingId;
      }

      // The root is cast only after all 24 children were found, so a root of the wrong type is
      // reported only when the whole layout below it is otherwise complete.
      return new SettingsBinding((LinearLayout) rootView, btnChangeLog, btnCustomPanel,
          btnDoubleTap, btnHideTouchIconWhileRecording, btnKeepService, btnLockFloatingIconPosition,
          btnLongPress, btnMoreApp, btnNightMode, btnRateApp, btnRemoveAds, btnScreenRecorder,
          btnShareApp, btnSingleTap, btnStartOnBoot, btnSwipeDown, btnSwipeLeft, btnSwipeRight,
          btnSwipeUp, btnSwitchEasyTouch, btnUninstall, btnVibrate, toolbar, txtVersionName);
    }
    // getResourceName returns the package:type/entry form, so for an absent btnVibrate the name
    // ends in id/btnVibrate.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix joined with that resource name; it is thrown as
    // NullPointerException, so callers catching missing views must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
