/*
 * Binds AccessHistoryFragment's five annotated views from its inflated root when constructed, and
 * sets those same fields to null in unbind. The fragment's unbinder holds the binding between the
 * two calls.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.view.BlockLayoutListView;
import com.solmeria.solmeria.view.FontButton;

public class AccessHistoryFragment_ViewBinding implements Unbinder {
  private AccessHistoryFragment target;

  @UiThread
  public AccessHistoryFragment_ViewBinding(AccessHistoryFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field when the id is missing or the view has
    // a different type.
    target.listView = Utils.findRequiredViewAsType(source, R.id.accessHistoryListView, "field 'listView'", BlockLayoutListView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.accessHistoryRefreshLayout, "field 'refreshLayout'", CustomSwipeToRefresh.class);
    target.dateBtn = Utils.findRequiredViewAsType(source, R.id.accessHistoryDate, "field 'dateBtn'", FontButton.class);
    target.guestsBtn = Utils.findRequiredViewAsType(source, R.id.accessHistoryGuests, "field 'guestsBtn'", FontButton.class);
    target.bottomLine = Utils.findRequiredView(source, R.id.accessHistoryBottomLine, "field 'bottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AccessHistoryFragment target = this.target;
    // A second unbind throws. target is cleared before the fields are nulled, so the binding
    // cannot be reused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.refreshLayout = null;
    target.dateBtn = null;
    target.guestsBtn = null;
    target.bottomLine = null;
  }
}
