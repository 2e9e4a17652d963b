/*
 * Binds the store-panel container for BaseCarouselPageFragment through Butter Knife. The
 * constructor looks up lockInfoGotoStorePanel in source and assigns it to gotoStoreLayout; it
 * fails if the view is missing or of the wrong type. unbind nulls both the field and the target.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class BaseCarouselPageFragment_ViewBinding implements Unbinder {
  private BaseCarouselPageFragment target;

  @UiThread
  public BaseCarouselPageFragment_ViewBinding(BaseCarouselPageFragment target, View source) {
    this.target = target;

    target.gotoStoreLayout = Utils.findRequiredViewAsType(source, R.id.lockInfoGotoStorePanel, "field 'gotoStoreLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseCarouselPageFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of acting on a released fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gotoStoreLayout = null;
  }
}
