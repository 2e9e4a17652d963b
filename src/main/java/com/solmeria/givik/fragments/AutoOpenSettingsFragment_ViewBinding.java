/*
 * Connects AutoOpenSettingsFragment's four view fields to views in an inflated layout and
 * disconnects them again. The constructor looks up each view by id and casts it. unbind nulls the
 * same fields and drops the target, so a second unbind throws IllegalStateException.
 */
package com.solmeria.givik.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

import io.apptik.widget.MultiSlider;

public class AutoOpenSettingsFragment_ViewBinding implements Unbinder {
  private AutoOpenSettingsFragment target;

  @UiThread
  public AutoOpenSettingsFragment_ViewBinding(AutoOpenSettingsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if the id is absent from the
    // layout or the view has the wrong type.
    target.multiSlider = Utils.findRequiredViewAsType(source, R.id.multiSlider, "field 'multiSlider'", MultiSlider.class);
    target.minNearTextView = Utils.findRequiredViewAsType(source, R.id.minNearTextView, "field 'minNearTextView'", TextView.class);
    target.maxFarTextView = Utils.findRequiredViewAsType(source, R.id.maxFarTextView, "field 'maxFarTextView'", TextView.class);
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.versionTextView, "field 'versionTextView'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AutoOpenSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.multiSlider = null;
    target.minNearTextView = null;
    target.maxFarTextView = null;
    target.versionTextView = null;
  }
}
