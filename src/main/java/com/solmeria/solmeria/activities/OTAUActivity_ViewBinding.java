/*
 * Assigns OTAUActivity's layout and closeIcon fields from views found by id in the given source
 * view; the one-argument constructor uses the window's decor view. Both lookups use
 * findRequiredViewAsType. unbind clears both fields and the stored target, and a second call
 * throws IllegalStateException.
 */
package com.solmeria.solmeria.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class OTAUActivity_ViewBinding implements Unbinder {
  private OTAUActivity target;

  @UiThread
  public OTAUActivity_ViewBinding(OTAUActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OTAUActivity_ViewBinding(OTAUActivity target, View source) {
    this.target = target;

    target.layout = Utils.findRequiredViewAsType(source, R.id.otauMainLayout, "field 'layout'", RelativeLayout.class);
    target.closeIcon = Utils.findRequiredViewAsType(source, R.id.otauCloseImageView, "field 'closeIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OTAUActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.closeIcon = null;
  }
}
