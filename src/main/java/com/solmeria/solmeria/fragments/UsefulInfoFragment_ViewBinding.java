/*
 * Binds and releases the twelve FontTextView fields of UsefulInfoFragment for ButterKnife. The
 * constructor looks up each view by id in source and assigns it to the matching field; the lookup
 * throws if a view is missing or has another type. unbind sets all twelve fields to null and drops
 * the target. UsefulInfoFragment keeps this instance as its Unbinder and calls unbind from
 * onDestroyView.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class UsefulInfoFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and unbind uses null to detect a second call.
   */
  private UsefulInfoFragment target;

  @UiThread
  public UsefulInfoFragment_ViewBinding(UsefulInfoFragment target, View source) {
    this.target = target;

    // The description string names the field in the error thrown when the id is absent or the view
    // is not a FontTextView.
    target.scanModeTextView = Utils.findRequiredViewAsType(source, R.id.scanModeTextView, "field 'scanModeTextView'", FontTextView.class);
    target.deviceManufacturerTextView = Utils.findRequiredViewAsType(source, R.id.deviceManufacturerTextView, "field 'deviceManufacturerTextView'", FontTextView.class);
    target.dateHourTextView = Utils.findRequiredViewAsType(source, R.id.dateHourTextView, "field 'dateHourTextView'", FontTextView.class);
    target.deviceNameTextView = Utils.findRequiredViewAsType(source, R.id.deviceNameTextView, "field 'deviceNameTextView'", FontTextView.class);
    target.apiVersionTextView = Utils.findRequiredViewAsType(source, R.id.apiVersionTextView, "field 'apiVersionTextView'", FontTextView.class);
    target.buildTextView = Utils.findRequiredViewAsType(source, R.id.buildTextView, "field 'buildTextView'", FontTextView.class);
    target.dateHourLabelTextView = Utils.findRequiredViewAsType(source, R.id.dateHourLabelTextView, "field 'dateHourLabelTextView'", FontTextView.class);
    target.deviceManufacturerLabelTextView = Utils.findRequiredViewAsType(source, R.id.deviceManufacturerLabelTextView, "field 'deviceManufacturerLabelTextView'", FontTextView.class);
    target.deviceNameLabelTextView = Utils.findRequiredViewAsType(source, R.id.deviceNameLabelTextView, "field 'deviceNameLabelTextView'", FontTextView.class);
    target.apiVersionLabelTextView = Utils.findRequiredViewAsType(source, R.id.apiVersionLabelTextView, "field 'apiVersionLabelTextView'", FontTextView.class);
    target.buildLabelTextView = Utils.findRequiredViewAsType(source, R.id.buildLabelTextView, "field 'buildLabelTextView'", FontTextView.class);
    target.scanModeLabelTextView = Utils.findRequiredViewAsType(source, R.id.scanModeLabelTextView, "field 'scanModeLabelTextView'", FontTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UsefulInfoFragment target = this.target;
    // A second unbind fails at once instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding holds no reference to the fragment once unbinding
    // starts.
    this.target = null;

    target.scanModeTextView = null;
    target.deviceManufacturerTextView = null;
    target.dateHourTextView = null;
    target.deviceNameTextView = null;
    target.apiVersionTextView = null;
    target.buildTextView = null;
    target.dateHourLabelTextView = null;
    target.deviceManufacturerLabelTextView = null;
    target.deviceNameLabelTextView = null;
    target.apiVersionLabelTextView = null;
    target.buildLabelTextView = null;
    target.scanModeLabelTextView = null;
  }
}
