/*
 * Connects an InstallerMapFragment to its inflated layout: the constructor looks up six views by
 * id, stores five of them in the fragment's fields, and attaches listeners that forward clicks and
 * touches to fragment methods. unbind later reverses both. This object keeps its own references to
 * the five views that have listeners so that unbind can still detach them after the fragment's
 * fields are nulled. The constructor runs after inflation on the UI thread, and unbind may run at
 * most once.
 */
package com.solmeria.solmeria.fragments.installer;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;

public class InstallerMapFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled at the start of unbind; a null value marks the bindings as
     * already cleared.
     */
    private InstallerMapFragment target;

    private View addressEditTextView;
    private View confirmAddressButtonView;
    private View geofindImageView;
    private View transparentOverlayView;
    private View addressSearchBarView;

    /**
     * The lint warning is suppressed because the overlay gets a raw touch listener that never
     * calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @UiThread
    public InstallerMapFragment_ViewBinding(final InstallerMapFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent from the inflated layout, so a layout
        // missing any of these views fails here at bind time rather than later with a null field.
        view = Utils.findRequiredView(source, R.id.addressEditText, "field 'addressFontEditText' and method 'onClickAddress'");
        target.addressFontEditText = Utils.castView(view, R.id.addressEditText, "field 'addressFontEditText'", FontEditText.class);
        addressEditTextView = view;
        // The debouncing listener drops a second click that arrives before the first has been
        // handled, so a quick double tap calls onClickAddress once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickAddress(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.installConfirmAddressButton, "field 'confirmBtn' and method 'onClickConfirmBtn'");
        target.confirmBtn = Utils.castView(view, R.id.installConfirmAddressButton, "field 'confirmBtn'", FontButton.class);
        confirmAddressButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickConfirmBtn(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.lockInfoGeofindIv, "field 'locationImage' and method 'onClickLocationImage'");
        target.locationImage = Utils.castView(view, R.id.lockInfoGeofindIv, "field 'locationImage'", ImageView.class);
        geofindImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickLocationImage(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.transparentOverlay, "field 'transparentOverlay' and method 'onTouchTransparentOverlay'");
        target.transparentOverlay = Utils.castView(view, R.id.transparentOverlay, "field 'transparentOverlay'", RelativeLayout.class);
        transparentOverlayView = view;
        // A plain touch listener, not a debounced one, so every MotionEvent reaches the fragment;
        // its boolean return decides whether the overlay consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View p0, MotionEvent p1) {
            return target.onTouchTransparentOverlay(p0, p1);
          }
        });
        // Bound only as a field, with no listener, so unbind nulls it but has nothing to detach.
        target.targetAddressCross = Utils.findRequiredViewAsType(source, R.id.targetAddressCross, "field 'targetAddressCross'", ImageView.class);
        // The search bar is not stored in the fragment; tapping it runs the same onClickAddress
        // handler as the address field.
        view = Utils.findRequiredView(source, R.id.addressSearchBar, "method 'onClickAddress'");
        addressSearchBarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickAddress(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InstallerMapFragment target = this.target;
        // A second unbind finds target already null and throws here, before any retained view
        // field is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.addressFontEditText = null;
        target.confirmBtn = null;
        target.locationImage = null;
        target.transparentOverlay = null;
        target.targetAddressCross = null;

        // Removing the listeners drops the anonymous classes that capture the fragment from the
        // retained views.
        addressEditTextView.setOnClickListener(null);
        addressEditTextView = null;
        confirmAddressButtonView.setOnClickListener(null);
        confirmAddressButtonView = null;
        geofindImageView.setOnClickListener(null);
        geofindImageView = null;
        transparentOverlayView.setOnTouchListener(null);
        transparentOverlayView = null;
        addressSearchBarView.setOnClickListener(null);
        addressSearchBarView = null;
    }
}
