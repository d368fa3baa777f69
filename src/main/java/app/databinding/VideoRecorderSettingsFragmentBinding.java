/*
 * Wraps an inflated recorder settings layout so callers reach its views through typed fields
 * instead of lookups. bind looks up each required id under the given root in one fixed sequence
 * and stops at the first that is absent, turning that id's resource name into the exception
 * message. When every lookup succeeds, bind passes all results to the private constructor in the
 * same order as the fields. getRoot hands back the root that bind received, typed as a ScrollView.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sollazo.assistivetouch.R;

/**
 * Holds the recorder settings page rooted in a ScrollView: clickable rows, their value texts and
 * two switches. The constructor is private, so bind is the only way in.
 */
public final class VideoRecorderSettingsFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view object bind received, only narrowed to ScrollView by
   * the cast in bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView audioSourceText;

  @NonNull
  public final TextView bitRateText;

  @NonNull
  public final LinearLayout btnAudioSource;

  @NonNull
  public final LinearLayout btnChooseDirectory;

  @NonNull
  public final LinearLayout btnCountDownTime;

  @NonNull
  public final LinearLayout btnFrameRate;

  @NonNull
  public final LinearLayout btnPauseWhenScreenOff;

  @NonNull
  public final LinearLayout btnRecordSound;

  @NonNull
  public final LinearLayout btnRecordingEngine;

  /**
   * Unlike the other btn fields this is a SwitchMaterial, not a LinearLayout row, so it is passed
   * in a separate constructor slot type.
   */
  @NonNull
  public final SwitchMaterial btnSwitchRecordSound;

  @NonNull
  public final LinearLayout btnVideoBitRate;

  @NonNull
  public final LinearLayout btnVideoEncoder;

  @NonNull
  public final LinearLayout btnVideoSize;

  @NonNull
  public final TextView delayText;

  @NonNull
  public final TextView directoryPathText;

  @NonNull
  public final TextView encoderText;

  @NonNull
  public final TextView frameRateText;

  @NonNull
  public final SwitchMaterial pauseWhenScreenOffSwitch;

  @NonNull
  public final TextView recordingEngineText;

  @NonNull
  public final TextView sizeText;

  @NonNull
  public final TextView txtUseMic;

  /**
   * Arguments are positional and must follow the order bind passes them. Rows and texts share
   * types, so swapping two of a kind still compiles but crosses the fields.
   */
  private VideoRecorderSettingsFragmentBinding(@NonNull ScrollView rootView,
      @NonNull TextView audioSourceText, @NonNull TextView bitRateText,
      @NonNull LinearLayout btnAudioSource, @NonNull LinearLayout btnChooseDirectory,
      @NonNull LinearLayout btnCountDownTime, @NonNull LinearLayout btnFrameRate,
      @NonNull LinearLayout btnPauseWhenScreenOff, @NonNull LinearLayout btnRecordSound,
      @NonNull LinearLayout btnRecordingEngine, @NonNull SwitchMaterial btnSwitchRecordSound,
      @NonNull LinearLayout btnVideoBitRate, @NonNull LinearLayout btnVideoEncoder,
      @NonNull LinearLayout btnVideoSize, @NonNull TextView delayText,
      @NonNull TextView directoryPathText, @NonNull TextView encoderText,
      @NonNull TextView frameRateText, @NonNull SwitchMaterial pauseWhenScreenOffSwitch,
      @NonNull TextView recordingEngineText, @NonNull TextView sizeText,
      @NonNull TextView txtUseMic) {
    // No argument is checked here; the non-null guarantee comes only from bind's lookups.
    this.rootView = rootView;
    this.audioSourceText = audioSourceText;
    this.bitRateText = bitRateText;
    this.btnAudioSource = btnAudioSource;
    this.btnChooseDirectory = btnChooseDirectory;
    this.btnCountDownTime = btnCountDownTime;
    this.btnFrameRate = btnFrameRate;
    this.btnPauseWhenScreenOff = btnPauseWhenScreenOff;
    this.btnRecordSound = btnRecordSound;
    this.btnRecordingEngine = btnRecordingEngine;
    this.btnSwitchRecordSound = btnSwitchRecordSound;
    this.btnVideoBitRate = btnVideoBitRate;
    this.btnVideoEncoder = btnVideoEncoder;
    this.btnVideoSize = btnVideoSize;
    this.delayText = delayText;
    this.directoryPathText = directoryPathText;
    this.encoderText = encoderText;
    this.frameRateText = frameRateText;
    this.pauseWhenScreenOffSwitch = pauseWhenScreenOffSwitch;
    this.recordingEngineText = recordingEngineText;
    this.sizeText = sizeText;
    this.txtUseMic = txtUseMic;
  }

  /**
   * The narrower return type lets callers use ScrollView methods without a cast, while the
   * ViewBinding interface only promises a View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Checks each child in declaration order and throws on the first absent one. A rootView that is
   * not a ScrollView fails on the final cast with ClassCastException.
   */
  @NonNull
  public static VideoRecorderSettingsFragmentBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps in id the view that was not found.
    int id;
    missingId: {
      // The id is stored before each lookup so that, after a break, it still names the view that
      // failed; moving a lookup ahead of its assignment would report the wrong id.
      id = R.id.audioSourceText;
      TextView audioSourceText = ViewBindings.findChildViewById(rootView, id);
      // findChildViewById searches only the root's descendants and returns null when the root is
      // not a ViewGroup, so the root itself can never satisfy an id.
      if (audioSourceText == null) {
        break missingId;
      }

      id = R.id.bitRateText;
      TextView bitRateText = ViewBindings.findChildViewById(rootView, id);
      if (bitRateText == null) {
        break missingId;
      }

      id = R.id.btnAudioSource;
      LinearLayout btnAudioSource = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioSource == null) {
        break missingId;
      }

      id = R.id.btnChooseDirectory;
      LinearLayout btnChooseDirectory = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseDirectory == null) {
        break missingId;
      }

      id = R.id.btnCountDownTime;
      LinearLayout btnCountDownTime = ViewBindings.findChildViewById(rootView, id);
      if (btnCountDownTime == null) {
        break missingId;
      }

      id = R.id.btnFrameRate;
      LinearLayout btnFrameRate = ViewBindings.findChildViewById(rootView, id);
      if (btnFrameRate == null) {
        break missingId;
      }

      id = R.id.btnPauseWhenScreenOff;
      LinearLayout btnPauseWhenScreenOff = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseWhenScreenOff == null) {
        break missingId;
      }

      id = R.id.btnRecordSound;
      LinearLayout btnRecordSound = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordSound == null) {
        break missingId;
      }

      id = R.id.btnRecordingEngine;
      LinearLayout btnRecordingEngine = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordingEngine == null) {
        break missingId;
      }

      // The generic return type is taken from the local's declared type, so a view with this id
      // that is not a SwitchMaterial fails with ClassCastException instead of giving null.
      id = R.id.btnSwitchRecordSound;
      SwitchMaterial btnSwitchRecordSound = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchRecordSound == null) {
        break missingId;
      }

      id = R.id.btnVideoBitRate;
      LinearLayout btnVideoBitRate = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoBitRate == null) {
        break missingId;
      }

      id = R.id.btnVideoEncoder;
      LinearLayout btnVideoEncoder = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoEncoder == null) {
        break missingId;
      }

      id = R.id.btnVideoSize;
      LinearLayout btnVideoSize = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoSize == null) {
        break missingId;
      }

      id = R.id.delayText;
      TextView delayText = ViewBindings.findChildViewById(rootView, id);
      if (delayText == null) {
        break missingId;
      }

      id = R.id.directoryPathText;
      TextView directoryPathText = ViewBindings.findChildViewById(rootView, id);
      if (directoryPathText == null) {
        break missingId;
      }

      id = R.id.encoderText;
      TextView encoderText = ViewBindings.findChildViewById(rootView, id);
      if (encoderText == null) {
        break missingId;
      }

      id = R.id.frameRateText;
      TextView frameRateText = ViewBindings.findChildViewById(rootView, id);
      if (frameRateText == null) {
        break missingId;
      }

      id = R.id.pauseWhenScreenOffSwitch;
      SwitchMaterial pauseWhenScreenOffSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pauseWhenScreenOffSwitch == null) {
        break missingId;
      }

      id = R.id.recordingEngineText;
      TextView recordingEngineText = ViewBindings.findChildViewById(rootView, id);
      if (recordingEngineText == null) {
        break missingId;
      }

      id = R.id.sizeText;
      TextView sizeText = ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.txtUseMic;
      TextView txtUseMic = ViewBindings.findChildViewById(rootView, id);
      if (txtUseMic == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups returned a view; the argument order must match
      // the constructor's parameter list exactly.
      return new VideoRecorderSettingsFragmentBinding((ScrollView) rootView, audioSourceText,
          bitRateText, btnAudioSource, btnChooseDirectory, btnCountDownTime, btnFrameRate,
          btnPauseWhenScreenOff, btnRecordSound, btnRecordingEngine, btnSwitchRecordSound,
          btnVideoBitRate, btnVideoEncoder, btnVideoSize, delayText, directoryPathText, encoderText,
          frameRateText, pauseWhenScreenOffSwitch, recordingEngineText, sizeText, txtUseMic);
    }
    // Only reachable through a break. getResourceName gives the package:type/entry form, so a
    // missing delayText is reported with an id/delayText suffix.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, with the id in the message, surfaces a layout mismatch at bind time instead
    // of as a null dereference later on.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
