/*
 * Binds a MaterialCardView root to eight required children. One of them, checkBoxLayout, is
 * wrapped in its own CheckBoxLayoutBinding rather than stored as a plain view. bind looks the ids
 * up in order and throws, naming the first missing id. Once all are found, it casts the root and
 * passes everything to the private constructor. Unlike the other bindings shown, the root field
 * here is public as well as reachable through getRoot.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.sollazo.assistivetouch.R;

public final class VideoItemBinding implements ViewBinding {
  /**
   * Public and final, so callers can read the root directly as well as through getRoot; both give
   * the same MaterialCardView.
   */
  @NonNull
  public final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnPopupMenu;

  /**
   * A nested binding built by CheckBoxLayoutBinding.bind on the found child, so its getRoot and
   * its layout field are both that child.
   */
  @NonNull
  public final CheckBoxLayoutBinding checkBoxLayout;

  @NonNull
  public final AppCompatTextView txtRecordTime;

  @NonNull
  public final AppCompatTextView txtVideoDuration;

  @NonNull
  public final AppCompatTextView txtVideoResolution;

  @NonNull
  public final AppCompatTextView txtVideoSize;

  @NonNull
  public final ImageView videoThumbnail;

  /**
   * Takes videoInfo as a parameter, so the constructor can only be reached after bind has found
   * that LinearLayout too.
   */
  private VideoItemBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton btnPopupMenu,
      @NonNull CheckBoxLayoutBinding checkBoxLayout, @NonNull AppCompatTextView txtRecordTime,
      @NonNull AppCompatTextView txtVideoDuration, @NonNull AppCompatTextView txtVideoResolution,
      @NonNull AppCompatTextView txtVideoSize, @NonNull LinearLayout videoInfo,
      @NonNull ImageView videoThumbnail) {
    this.rootView = rootView;
    this.btnPopupMenu = btnPopupMenu;
    this.checkBoxLayout = checkBoxLayout;
    this.txtRecordTime = txtRecordTime;
    this.txtVideoDuration = txtVideoDuration;
    this.txtVideoResolution = txtVideoResolution;
    this.txtVideoSize = txtVideoSize;
    this.videoThumbnail = videoThumbnail;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Eight ids must all be present. For example, if videoThumbnail alone is missing, the seven
   * earlier lookups and the nested bind all run before the exception names videoThumbnail.
   */
  @NonNull
  public static VideoItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      id = R.id.btnPopupMenu;
      ImageButton btnPopupMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnPopupMenu == null) {
        break missingId;
      }

      id = R.id.checkBoxLayout;
      View checkBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxLayout == null) {
        break missingId;
      }
      // Runs right after the null check, so the nested bind never sees null; it still throws
      // ClassCastException if the found view is not a FrameLayout.
      CheckBoxLayoutBinding binding_checkBoxLayout = CheckBoxLayoutBinding.bind(checkBoxLayout);

      id = R.id.txtRecordTime;
      AppCompatTextView txtRecordTime = ViewBindings.findChildViewById(rootView, id);
      if (txtRecordTime == null) {
        break missingId;
      }

      id = R.id.txtVideoDuration;
      AppCompatTextView txtVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoDuration == null) {
        break missingId;
      }

      id = R.id.txtVideoResolution;
      AppCompatTextView txtVideoResolution = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoResolution == null) {
        break missingId;
      }

      id = R.id.txtVideoSize;
      AppCompatTextView txtVideoSize = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoSize == null) {
        break missingId;
      }

      id = R.id.videoInfo;
      // videoInfo is required here like the other children; a missing one stops binding with its
      // name in the message.
      LinearLayout videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      id = R.id.videoThumbnail;
      ImageView videoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbnail == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the root is not a MaterialCardView.
      return new VideoItemBinding((MaterialCardView) rootView, btnPopupMenu, binding_checkBoxLayout,
          txtRecordTime, txtVideoDuration, txtVideoResolution, txtVideoSize, videoInfo,
          videoThumbnail);
    }
    // id holds the last id assigned before the break, which is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
