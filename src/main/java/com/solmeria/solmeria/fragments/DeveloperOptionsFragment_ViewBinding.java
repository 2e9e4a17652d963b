/*
 * Binds DeveloperOptionsFragment's two layouts. The constructor finds the required views in the
 * source view, assigns them to the fragment's fields, and sends clicks on serverComponent to
 * showServerOptions through a DebouncingOnClickListener. unbind reverses this.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class DeveloperOptionsFragment_ViewBinding implements Unbinder {
  private DeveloperOptionsFragment target;

  /**
   * Kept so unbind can detach the click listener from the same view.
   */
  private View serverComponentView;

  @UiThread
  public DeveloperOptionsFragment_ViewBinding(final DeveloperOptionsFragment target, View source) {
    this.target = target;

    View view;
    target.serverHeaderSection = Utils.findRequiredViewAsType(source, R.id.serverHeaderSection, "field 'serverHeaderSection'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.serverComponent, "field 'serverComponent' and method 'showServerOptions'");
    target.serverComponent = Utils.castView(view, R.id.serverComponent, "field 'serverComponent'", LinearLayout.class);
    serverComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showServerOptions();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeveloperOptionsFragment target = this.target;
    // A second unbind call throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.serverHeaderSection = null;
    target.serverComponent = null;

    // Removing the listener drops the view's reference to the listener that calls the fragment.
    serverComponentView.setOnClickListener(null);
    serverComponentView = null;
  }
}
