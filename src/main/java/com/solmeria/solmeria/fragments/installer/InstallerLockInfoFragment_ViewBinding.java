/*
 * Connects the views of an inflated lock-info layout to fields of an InstallerLockInfoFragment and
 * sends clicks and touches on some of them to that fragment's handler methods. The constructor
 * looks up each id in the source view, assigns the matching target field, and attaches listeners.
 * It also keeps its own references to the five views that get listeners, so unbind can detach them
 * later. unbind clears the target's fields and those listeners, and calling it a second time
 * throws.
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
import com.solmeria.solmeria.view.FontTextView;

public class InstallerLockInfoFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment while its bindings are live; unbind sets it to null, which is how a second
   * unbind call is detected.
   */
  private InstallerLockInfoFragment target;

  /**
   * The three peripheral-mode views are kept here as well as in target fields because unbind nulls
   * the target fields before it removes the listeners.
   */
  private View viewPeripheralModeDoor;

  private View viewPeripheralModeOverheadDoor;

  private View viewPeripheralModeGate;

  /**
   * The confirm button and map overlay have no target field at all, so these two references are
   * the only way unbind can reach them to remove their click listeners.
   */
  private View viewInstallConfirmAddressButton;

  private View viewMapOverlay;

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public InstallerLockInfoFragment_ViewBinding(final InstallerLockInfoFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the quoted text names the field in that
    // error; every view bound here is therefore mandatory in the layout.
    target.instLocationDescLayout = Utils.findRequiredView(source, R.id.installLocationDescription, "field 'instLocationDescLayout'");
    target.instNameLocFieldNameLayout = Utils.findRequiredView(source, R.id.installNameLocationFieldName, "field 'instNameLocFieldNameLayout'");
    target.instNameLocFieldDescLayout = Utils.findRequiredView(source, R.id.installNameLocationFieldDescription, "field 'instNameLocFieldDescLayout'");
    target.mapRelativeLayout = Utils.findRequiredViewAsType(source, R.id.mapRelativeLayout, "field 'mapRelativeLayout'", RelativeLayout.class);
    target.labelTextView = Utils.findRequiredViewAsType(source, R.id.labelTextView, "field 'labelTextView'", FontTextView.class);
    target.lockInfoperipheralMode = Utils.findRequiredView(source, R.id.lockInfoperipheralMode, "field 'lockInfoperipheralMode'");
    // Each peripheral-mode view is looked up once and then serves three roles: a RelativeLayout
    // field, a click handler and a touch handler.
    view = Utils.findRequiredView(source, R.id.peripheralModeDoor, "field 'peripheralModeDoor', method 'onClick', and method 'onTouch'");
    target.peripheralModeDoor = Utils.castView(view, R.id.peripheralModeDoor, "field 'peripheralModeDoor'", RelativeLayout.class);
    viewPeripheralModeDoor = view;
    // The debouncing listener filters out rapid repeat clicks before it calls doClick, so onClick
    // is not run several times for one quick burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The fragment's onTouch result is returned as is; if it returns true the event is consumed,
    // and the click listener above may then never fire for that gesture.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.peripheralModeOverheadDoor, "field 'peripheralModeOverheadDoor', method 'onClick', and method 'onTouch'");
    target.peripheralModeOverheadDoor = Utils.castView(view, R.id.peripheralModeOverheadDoor, "field 'peripheralModeOverheadDoor'", RelativeLayout.class);
    viewPeripheralModeOverheadDoor = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.peripheralModeGate, "field 'peripheralModeGate', method 'onClick', and method 'onTouch'");
    target.peripheralModeGate = Utils.castView(view, R.id.peripheralModeGate, "field 'peripheralModeGate'", RelativeLayout.class);
    viewPeripheralModeGate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouch(v, event);
      }
    });
    target.peripheralModeDescription = Utils.findRequiredViewAsType(source, R.id.peripheralModeDescription, "field 'peripheralModeDescription'", FontTextView.class);
    target.peripheralModeDoorImageView = Utils.findRequiredViewAsType(source, R.id.peripheralModeDoorImageView, "field 'peripheralModeDoorImageView'", ImageView.class);
    target.peripheralModeOverheadDoorImageView = Utils.findRequiredViewAsType(source, R.id.peripheralModeOverheadDoorImageView, "field 'peripheralModeOverheadDoorImageView'", ImageView.class);
    target.peripheralModeGateImageView = Utils.findRequiredViewAsType(source, R.id.peripheralModeGateImageView, "field 'peripheralModeGateImageView'", ImageView.class);
    // This view and the map overlay below are bound only for clicks and are never stored in the
    // fragment.
    view = Utils.findRequiredView(source, R.id.installConfirmAddressButton, "method 'onClickConfirmBtn'");
    viewInstallConfirmAddressButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfirmBtn(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.map_overlay, "method 'onClickMap'");
    viewMapOverlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMap(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and this.target is cleared before any field is touched, so
    // the bindings count as released even if a later step throws.
    InstallerLockInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.instLocationDescLayout = null;
    target.instNameLocFieldNameLayout = null;
    target.instNameLocFieldDescLayout = null;
    target.mapRelativeLayout = null;
    target.labelTextView = null;
    target.lockInfoperipheralMode = null;
    target.peripheralModeDoor = null;
    target.peripheralModeOverheadDoor = null;
    target.peripheralModeGate = null;
    target.peripheralModeDescription = null;
    target.peripheralModeDoorImageView = null;
    target.peripheralModeOverheadDoorImageView = null;
    target.peripheralModeGateImageView = null;

    // Listeners are removed through this binder's own references, because the fragment's copies
    // were already set to null above.
    viewPeripheralModeDoor.setOnClickListener(null);
    viewPeripheralModeDoor.setOnTouchListener(null);
    viewPeripheralModeDoor = null;
    viewPeripheralModeOverheadDoor.setOnClickListener(null);
    viewPeripheralModeOverheadDoor.setOnTouchListener(null);
    viewPeripheralModeOverheadDoor = null;
    viewPeripheralModeGate.setOnClickListener(null);
    viewPeripheralModeGate.setOnTouchListener(null);
    viewPeripheralModeGate = null;
    viewInstallConfirmAddressButton.setOnClickListener(null);
    viewInstallConfirmAddressButton = null;
    viewMapOverlay.setOnClickListener(null);
    viewMapOverlay = null;
  }
}
