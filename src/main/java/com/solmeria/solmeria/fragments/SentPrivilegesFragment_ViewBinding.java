/*
 * Binds the views of SentPrivilegesFragment's layout to that fragment's fields and sends clicks on
 * the search clear button to its clearSearchText method. The constructor fills every field at
 * once. unbind later nulls them all and removes the click listener, so the fragment must not use
 * these fields after unbind.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;

public class SentPrivilegesFragment_ViewBinding implements Unbinder {
  private SentPrivilegesFragment target;

  /**
   * Kept apart from the target's field because unbind clears the target reference first and still
   * needs this view to remove its click listener.
   */
  private View searchTextClearBtnView;

  @UiThread
  public SentPrivilegesFragment_ViewBinding(final SentPrivilegesFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the quoted field if the id is missing or the view has
    // a different type, so the layout must contain every one of these ids.
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.sentPrivilegesHeader, "field 'headerLayout'", LinearLayout.class);
    target.keysInLockTextView = Utils.findRequiredViewAsType(source, R.id.keysInLockGroupTextView, "field 'keysInLockTextView'", FontTextView.class);
    target.keysInLockGroupRelativeLayout = Utils.findRequiredViewAsType(source, R.id.keysInLockGroupRelativeLayout, "field 'keysInLockGroupRelativeLayout'", RelativeLayout.class);
    target.editImageView = Utils.findRequiredViewAsType(source, R.id.editImageView, "field 'editImageView'", FontTextView.class);
    target.lockImage = Utils.findRequiredViewAsType(source, R.id.lockHeaderImageView, "field 'lockImage'", ImageView.class);
    target.lockNameEditText = Utils.findRequiredViewAsType(source, R.id.lockHeaderNameEditText, "field 'lockNameEditText'", FontEditText.class);
    target.lockDescriptionEditText = Utils.findRequiredViewAsType(source, R.id.lockHeaderDescriptionEditText, "field 'lockDescriptionEditText'", FontEditText.class);
    target.swipeListView = Utils.findRequiredViewAsType(source, R.id.contactsSwipeListView, "field 'swipeListView'", SwipeListView.class);
    target.lockListTextView = Utils.findRequiredViewAsType(source, R.id.lockListTextView, "field 'lockListTextView'", FontTextView.class);
    target.searchEditText = Utils.findRequiredViewAsType(source, R.id.searchEditText, "field 'searchEditText'", FontEditText.class);
    // Found untyped first so that the same view can be cast into the field and also given the
    // click handler.
    view = Utils.findRequiredView(source, R.id.searchTextClearBtn, "field 'searchTextClearBtn' and method 'clearSearchText'");
    target.searchTextClearBtn = Utils.castView(view, R.id.searchTextClearBtn, "field 'searchTextClearBtn'", Button.class);
    searchTextClearBtnView = view;
    // DebouncingOnClickListener drops repeat taps that come in quick succession, so a fast double
    // tap calls clearSearchText only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clearSearchText();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SentPrivilegesFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerLayout = null;
    target.keysInLockTextView = null;
    target.keysInLockGroupRelativeLayout = null;
    target.editImageView = null;
    target.lockImage = null;
    target.lockNameEditText = null;
    target.lockDescriptionEditText = null;
    target.swipeListView = null;
    target.lockListTextView = null;
    target.searchEditText = null;
    target.searchTextClearBtn = null;

    searchTextClearBtnView.setOnClickListener(null);
    searchTextClearBtnView = null;
  }
}
