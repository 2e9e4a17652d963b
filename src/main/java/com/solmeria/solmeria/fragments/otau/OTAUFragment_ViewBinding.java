/*
 * Assigns OTAUFragment's three view fields from an inflated layout by id, with a type check on
 * each, and clears them in unbind. No click handlers are bound here.
 */
package com.solmeria.solmeria.fragments.otau;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class OTAUFragment_ViewBinding implements Unbinder {
  private OTAUFragment target;

  @UiThread
  public OTAUFragment_ViewBinding(OTAUFragment target, View source) {
    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.otauUploadingTitleTextView, "field 'titleText'", FontTextView.class);
    target.descriptionText = Utils.findRequiredViewAsType(source, R.id.otauUploadingDescriptionTextView, "field 'descriptionText'", FontTextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.otauUploadingProgressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OTAUFragment target = this.target;
    // A second unbind throws, so onDestroyView must unbind each binding only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.descriptionText = null;
    target.progressBar = null;
  }
}
