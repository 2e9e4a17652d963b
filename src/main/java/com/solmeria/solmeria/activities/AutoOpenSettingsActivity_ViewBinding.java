/*
 * Wires the activity's three layout fields to views in its layout, and clears them again on
 * unbind. The constructor finds each one by id under the given root view and checks its type;
 * unbind nulls the fields and refuses to run a second time.
 */
package com.solmeria.solmeria.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class AutoOpenSettingsActivity_ViewBinding implements Unbinder {
  private AutoOpenSettingsActivity target;

  @UiThread
  public AutoOpenSettingsActivity_ViewBinding(AutoOpenSettingsActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AutoOpenSettingsActivity_ViewBinding(AutoOpenSettingsActivity target, View source) {
    this.target = target;

    // Throws when the id is missing or the view is not a LinearLayout; the quoted field name goes
    // into that error message.
    target.settingAutoOpenSection = Utils.findRequiredViewAsType(source, R.id.settingAutoOpenSection, "field 'settingAutoOpenSection'", LinearLayout.class);
    target.settingAutoOpenSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingAutoOpenSectionDetail, "field 'settingAutoOpenSectionDetail'", LinearLayout.class);
    target.peripheralsHeader = Utils.findRequiredViewAsType(source, R.id.peripheralsHeader, "field 'peripheralsHeader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AutoOpenSettingsActivity target = this.target;
    // A second unbind throws because target was already cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.settingAutoOpenSection = null;
    target.settingAutoOpenSectionDetail = null;
    target.peripheralsHeader = null;
  }
}
