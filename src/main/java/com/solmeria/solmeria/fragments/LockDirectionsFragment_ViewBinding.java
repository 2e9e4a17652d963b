/*
 * Binds the views of a LockDirectionsFragment layout into that fragment's fields, wires two click
 * handlers to fragment methods, and undoes both in unbind. The constructor looks up each view by
 * id inside the given source view and casts it to the field's type. It also keeps the two
 * clickable views in its own fields so that unbind can still reach them after the fragment's
 * fields are nulled. unbind clears the target first, so a second call throws instead of clearing
 * twice.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class LockDirectionsFragment_ViewBinding implements Unbinder {
  private LockDirectionsFragment target;

  /**
   * Held only so unbind can detach the click listener after the fragment's own field has been set
   * to null.
   */
  private View showMyLocationView;

  private View navigateView;

  @UiThread
  public LockDirectionsFragment_ViewBinding(final LockDirectionsFragment target, View source) {
    this.target = target;

    View view;
    target.lockDirectionLayout = Utils.findRequiredViewAsType(source, R.id.lockDirectionLayout, "field 'lockDirectionLayout'", RelativeLayout.class);
    target.lockImageView = Utils.findRequiredViewAsType(source, R.id.lockImageView, "field 'lockImageView'", ImageView.class);
    // The raw View is fetched first because it is needed twice: once cast into the fragment field
    // and once, uncast, to receive the click listener.
    view = Utils.findRequiredView(source, R.id.showMyLocationImageView, "field 'showMyLocationImageView' and method 'myLocationAction'");
    target.showMyLocationImageView = Utils.castView(view, R.id.showMyLocationImageView, "field 'showMyLocationImageView'", ImageView.class);
    showMyLocationView = view;
    // The debouncing listener filters rapid repeated clicks before calling into the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.myLocationAction();
      }
    });
    target.locationLayout = Utils.findRequiredViewAsType(source, R.id.lockDirectionInfoPanel, "field 'locationLayout'", LinearLayout.class);
    target.lockText = Utils.findRequiredViewAsType(source, R.id.lockListNameTextView, "field 'lockText'", FontTextView.class);
    target.lockAddress = Utils.findRequiredViewAsType(source, R.id.lockSubTextView, "field 'lockAddress'", FontTextView.class);
    view = Utils.findRequiredView(source, R.id.lockGeofindIv, "field 'navigateImage' and method 'lockGeoAction'");
    target.navigateImage = Utils.castView(view, R.id.lockGeofindIv, "field 'navigateImage'", ImageView.class);
    // Held for the same reason as showMyLocationView, so its listener can be removed in unbind.
    navigateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.lockGeoAction();
      }
    });
    target.lockGroupInstaller = Utils.findRequiredViewAsType(source, R.id.lockGroupInstaller, "field 'lockGroupInstaller'", RelativeLayout.class);
    target.lockGroupAdmin = Utils.findRequiredViewAsType(source, R.id.lockGroupAdmin, "field 'lockGroupAdmin'", RelativeLayout.class);
    target.lockGroupOwner = Utils.findRequiredViewAsType(source, R.id.lockGroupOwner, "field 'lockGroupOwner'", RelativeLayout.class);
    target.lockGroupGuest = Utils.findRequiredViewAsType(source, R.id.lockGroupGuest, "field 'lockGroupGuest'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LockDirectionsFragment target = this.target;
    // A null target means unbind already ran, so this guard makes a repeated call fail instead of
    // silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lockDirectionLayout = null;
    target.lockImageView = null;
    target.showMyLocationImageView = null;
    target.locationLayout = null;
    target.lockText = null;
    target.lockAddress = null;
    target.navigateImage = null;
    target.lockGroupInstaller = null;
    target.lockGroupAdmin = null;
    target.lockGroupOwner = null;
    target.lockGroupGuest = null;

    // The anonymous listeners capture the fragment, so removing them stops these views from
    // keeping it reachable once it is unbound.
    showMyLocationView.setOnClickListener(null);
    showMyLocationView = null;
    navigateView.setOnClickListener(null);
    navigateView = null;
  }
}
