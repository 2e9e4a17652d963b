/*
 * Connects KeypadMainFragment's bound fields and click methods to views in its inflated layout,
 * and disconnects them again. The constructor finds each view by id, casts it to the field's type
 * and attaches debouncing click listeners that call pinSettingsAction and settingsAction. unbind
 * clears those fields and listeners and may run only once.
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
import com.solmeria.solmeria.view.FontButton;

public class KeypadMainFragment_ViewBinding implements Unbinder {
  /**
   * A null target marks the bindings as already cleared.
   */
  private KeypadMainFragment target;

  /**
   * The clickable views are kept so unbind can remove their listeners.
   */
  private View keypadPinSettingsView;

  private View keypadSettingsView;

  @UiThread
  public KeypadMainFragment_ViewBinding(final KeypadMainFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the layout lacks the id or the view has another type, so the
    // fields can be used without null checks after binding.
    target.keypadInvitesHeader = Utils.findRequiredViewAsType(source, R.id.keypadInvitesHeader, "field 'keypadInvitesHeader'", LinearLayout.class);
    target.keypadInvites = Utils.findRequiredViewAsType(source, R.id.keypadInvites, "field 'keypadInvites'", LinearLayout.class);
    target.unpairButton = Utils.findRequiredViewAsType(source, R.id.unpairButton, "field 'unpairButton'", FontButton.class);
    target.pairSettingsHeader = Utils.findRequiredViewAsType(source, R.id.pairSettingsHeader, "field 'pairSettingsHeader'", LinearLayout.class);
    // keypadPinSettings is both a field and a click target, so it is found once and then cast for
    // the field.
    view = Utils.findRequiredView(source, R.id.keypadPinSettings, "field 'keypadPinSettings' and method 'pinSettingsAction'");
    target.keypadPinSettings = Utils.castView(view, R.id.keypadPinSettings, "field 'keypadPinSettings'", LinearLayout.class);
    keypadPinSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.pinSettingsAction();
      }
    });
    // keypadSettings gets only a click handler and no field on the fragment.
    view = Utils.findRequiredView(source, R.id.keypadSettings, "method 'settingsAction'");
    keypadSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.settingsAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KeypadMainFragment target = this.target;
    // A second unbind throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.keypadInvitesHeader = null;
    target.keypadInvites = null;
    target.unpairButton = null;
    target.pairSettingsHeader = null;
    target.keypadPinSettings = null;

    keypadPinSettingsView.setOnClickListener(null);
    keypadPinSettingsView = null;
    keypadSettingsView.setOnClickListener(null);
    keypadSettingsView = null;
  }
}
