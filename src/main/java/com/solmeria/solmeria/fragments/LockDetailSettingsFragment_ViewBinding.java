/*
 * Links a LockDetailSettingsFragment's section fields to views in its layout, then releases them.
 * The constructor finds each of eight installer-settings sections by resource id inside the given
 * root view and casts it to its layout type. unbind nulls those same fields and drops the fragment
 * reference, so each binding can be cleared only once.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class LockDetailSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Kept so unbind can reach the fragment; null after unbind, which marks the binding as cleared.
   */
  private LockDetailSettingsFragment target;

  @UiThread
  public LockDetailSettingsFragment_ViewBinding(LockDetailSettingsFragment target, View source) {
    this.target = target;

    // Throws if the id is absent or the view has another type; the quoted text names the field in
    // that error.
    target.buzzerSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsBuzzerSection, "field 'buzzerSection'", LinearLayout.class);
    target.ledSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsLedSection, "field 'ledSection'", LinearLayout.class);
    target.autocloseTimeSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsAutocloseTimeSection, "field 'autocloseTimeSection'", LinearLayout.class);
    target.bistatusSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsBistatusSection, "field 'bistatusSection'", LinearLayout.class);
    target.invertRotationSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsInvertRotationSection, "field 'invertRotationSection'", LinearLayout.class);
    target.semiAutoSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsSemiAutoSection, "field 'semiAutoSection'", LinearLayout.class);
    target.initButtonSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsInitButtonSection, "field 'initButtonSection'", LinearLayout.class);
    // Unlike the other sections, this one is a RelativeLayout.
    target.connectAnywaySection = Utils.findRequiredViewAsType(source, R.id.connectAnywaySection, "field 'connectAnywaySection'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LockDetailSettingsFragment target = this.target;
    // A second unbind fails here instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding views after they are gone.
    target.buzzerSection = null;
    target.ledSection = null;
    target.autocloseTimeSection = null;
    target.bistatusSection = null;
    target.invertRotationSection = null;
    target.semiAutoSection = null;
    target.initButtonSection = null;
    target.connectAnywaySection = null;
  }
}
