/*
 * Butter Knife binding for SecurityControlFragment. The constructor finds the required
 * installerSettingsInitButtonSection view in the source and stores it in the fragment's
 * initButtonSection field, and unbind sets that field back to null.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class SecurityControlFragment_ViewBinding implements Unbinder {
  private SecurityControlFragment target;

  @UiThread
  public SecurityControlFragment_ViewBinding(SecurityControlFragment target, View source) {
    this.target = target;

    target.initButtonSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsInitButtonSection, "field 'initButtonSection'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SecurityControlFragment target = this.target;
    // A second unbind call throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.initButtonSection = null;
  }
}
