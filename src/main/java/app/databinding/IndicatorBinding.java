package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollazo.assistivetouch.R;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

/**
 * The root is kept as a plain View, so bind casts nothing. Any root type works as long as
 * dotsIndicator is found below it.
 */
public final class IndicatorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final SpringDotsIndicator dotsIndicator;

  private IndicatorBinding(@NonNull View rootView, @NonNull SpringDotsIndicator dotsIndicator) {
    this.rootView = rootView;
    this.dotsIndicator = dotsIndicator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Throws NullPointerException naming dotsIndicator if no indicator with that id is found below
   * rootView.
   */
  @NonNull
  public static IndicatorBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.dotsIndicator;
      SpringDotsIndicator dotsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dotsIndicator == null) {
        break missingId;
      }

      return new IndicatorBinding(rootView, dotsIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
