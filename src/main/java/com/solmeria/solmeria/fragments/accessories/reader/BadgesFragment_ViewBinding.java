/*
 * Fills BadgesFragment's empty-state label and swipe list from its inflated layout and nulls both
 * on unbind. No click handlers are attached. A second unbind throws, because the first one clears
 * target.
 */
package com.solmeria.solmeria.fragments.accessories.reader;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class BadgesFragment_ViewBinding implements Unbinder {
  private BadgesFragment target;

  @UiThread
  public BadgesFragment_ViewBinding(BadgesFragment target, View source) {
    this.target = target;

    target.noLockGroupsTextView = Utils.findRequiredViewAsType(source, R.id.noLockGroupsTextView, "field 'noLockGroupsTextView'", FontTextView.class);
    // Both views are required, so a layout missing either id fails here at bind time.
    target.badgesListView = Utils.findRequiredViewAsType(source, R.id.lockGroupsListView, "field 'badgesListView'", SwipeListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BadgesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noLockGroupsTextView = null;
    target.badgesListView = null;
  }
}
