/*
 * Connects a KeypadSettingsFragment to its inflated layout. The constructor looks up each required
 * view by id, casts it to the field's type and stores it on the fragment, then routes debounced
 * clicks on the version section to versionAction. unbind reverses this: it nulls the fragment's
 * view fields and detaches the click listener. It may run only once per binding, because a second
 * call throws. The constructor must run on the UI thread against a view that holds all of these
 * ids.
 */
package com.solmeria.solmeria.fragments.accessories.keypad;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class KeypadSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in. unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  private KeypadSettingsFragment target;

  /**
   * Kept apart from the fragment's own field so unbind can still remove the click listener after
   * the fragment's references are cleared.
   */
  private View viewVersionSection;

  @UiThread
  public KeypadSettingsFragment_ViewBinding(final KeypadSettingsFragment target, View source) {
    this.target = target;

    View view;
    target.buttonDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.buttonDescriptionTextView, "field 'buttonDescriptionTextView'", FontTextView.class);
    target.keyboardSettingsSection = Utils.findRequiredViewAsType(source, R.id.keyboardSettingsSection, "field 'keyboardSettingsSection'", LinearLayout.class);
    target.keyboardSettingsBuzzerSection = Utils.findRequiredViewAsType(source, R.id.keyboardSettingsBuzzerSection, "field 'keyboardSettingsBuzzerSection'", LinearLayout.class);
    target.keyboardSettingsFeedbackWrongPinSection = Utils.findRequiredViewAsType(source, R.id.keyboardSettingsFeedbackWrongPinSection, "field 'keyboardSettingsFeedbackWrongPinSection'", LinearLayout.class);
    target.keyboardSettingsLedSection = Utils.findRequiredViewAsType(source, R.id.keyboardSettingsLedSection, "field 'keyboardSettingsLedSection'", LinearLayout.class);
    target.keyboardSettingsHeader = Utils.findRequiredViewAsType(source, R.id.keypadSettingsHeader, "field 'keyboardSettingsHeader'", LinearLayout.class);
    target.pairSettingsHeader = Utils.findRequiredViewAsType(source, R.id.pairSettingsHeader, "field 'pairSettingsHeader'", LinearLayout.class);
    target.versionTitle = Utils.findRequiredViewAsType(source, R.id.versionTitle, "field 'versionTitle'", FontTextView.class);
    // The version section is both a field and a click target. It is found once as a plain View,
    // then cast for the field and kept for the listener.
    view = Utils.findRequiredView(source, R.id.versionSection, "field 'versionSection' and method 'versionAction'");
    target.versionSection = Utils.castView(view, R.id.versionSection, "field 'versionSection'", LinearLayout.class);
    viewVersionSection = view;
    // The debounced listener handles a quick double tap once instead of calling versionAction
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.versionAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KeypadSettingsFragment target = this.target;
    // Throwing here means unbind can run only once per binding, so callers must unbind exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonDescriptionTextView = null;
    target.keyboardSettingsSection = null;
    target.keyboardSettingsBuzzerSection = null;
    target.keyboardSettingsFeedbackWrongPinSection = null;
    target.keyboardSettingsLedSection = null;
    target.keyboardSettingsHeader = null;
    target.pairSettingsHeader = null;
    target.versionTitle = null;
    target.versionSection = null;

    // Removing the listener drops the anonymous class's reference to the fragment, so the version
    // view no longer keeps the fragment reachable.
    viewVersionSection.setOnClickListener(null);
    viewVersionSection = null;
  }
}
