/*
 * Binds the views of SettingsFragment's layout to that fragment's fields and sends clicks on three
 * of them to fragment methods. The solmeria version text calls solmeriaVersionClick, the developer
 * options row calls developerOptionsClick, and the bluetooth section detail calls
 * bluetoothSectionClick. The constructor resolves every view at once, and unbind nulls every field
 * and removes those three listeners. A binding can be unbound only once, and the fragment must not
 * use the bound fields afterwards.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null and relies on that to detect a second call.
   */
  private SettingsFragment target;

  /**
   * The three clickable views are kept here, apart from the target's fields, because unbind nulls
   * the target reference first and still needs these views to remove their click listeners.
   */
  private View solmeriaVersionTextViewView;

  private View developerOptionsComponentView;

  private View bluetoothSectionDetailView;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws with the quoted field name if the id is absent from the layout
    // or the view is not of the given class. Every id bound here must therefore exist in the
    // fragment's layout.
    target.entrVersionTextView = Utils.findRequiredViewAsType(source, R.id.entrVersionTextView, "field 'entrVersionTextView'", TextView.class);
    // The message names both the field and the solmeriaVersionClick method, since this one view
    // serves both.
    view = Utils.findRequiredView(source, R.id.solmeriaVersionTextView, "field 'solmeriaVersionTextView' and method 'solmeriaVersionClick'");
    // castView checks the untyped view against TextView and reports a mismatch using the field
    // description.
    target.solmeriaVersionTextView = Utils.castView(view, R.id.solmeriaVersionTextView, "field 'solmeriaVersionTextView'", TextView.class);
    solmeriaVersionTextViewView = view;
    // The debouncing listener drops taps that come in quick succession, so a fast double tap calls
    // solmeriaVersionClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.solmeriaVersionClick();
      }
    });
    target.settingPasscodeSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingPasscodeSectionDetail, "field 'settingPasscodeSectionDetail'", LinearLayout.class);
    // Works the same way as the version text: one lookup serves both the developerOptionsComponent
    // field and the developerOptionsClick handler.
    view = Utils.findRequiredView(source, R.id.developerOptionsComponent, "field 'developerOptionsComponent' and method 'developerOptionsClick'");
    target.developerOptionsComponent = Utils.castView(view, R.id.developerOptionsComponent, "field 'developerOptionsComponent'", LinearLayout.class);
    developerOptionsComponentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.developerOptionsClick();
      }
    });
    target.settingTwoFactorSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingTwoFactorSectionDetail, "field 'settingTwoFactorSectionDetail'", LinearLayout.class);
    target.settingProximitySectionDetail = Utils.findRequiredViewAsType(source, R.id.settingProximitySectionDetail, "field 'settingProximitySectionDetail'", LinearLayout.class);
    target.settingLocationVisibilitySectionDetail = Utils.findRequiredViewAsType(source, R.id.settingLocationVisibilitySectionDetail, "field 'settingLocationVisibilitySectionDetail'", LinearLayout.class);
    target.benchmarkSectionDetail = Utils.findRequiredViewAsType(source, R.id.benchmarkSectionDetail, "field 'benchmarkSectionDetail'", LinearLayout.class);
    target.settingDefaultViewSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingDefaultViewSectionDetail, "field 'settingDefaultViewSectionDetail'", LinearLayout.class);
    target.settingKnockKnockSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingKnockKnockSectionDetail, "field 'settingKnockKnockSectionDetail'", LinearLayout.class);
    target.settingVirtualKeyboardSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingVirtualKeyboardSectionDetail, "field 'settingVirtualKeyboardSectionDetail'", LinearLayout.class);
    target.settingAutoOpenSection = Utils.findRequiredViewAsType(source, R.id.settingAutoOpenSection, "field 'settingAutoOpenSection'", LinearLayout.class);
    target.settingAutoOpenSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingAutoOpenSectionDetail, "field 'settingAutoOpenSectionDetail'", LinearLayout.class);
    target.settingHintSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingHintSectionDetail, "field 'settingHintSectionDetail'", LinearLayout.class);
    target.settingBatterySectionDetail = Utils.findRequiredViewAsType(source, R.id.settingBatterySectionDetail, "field 'settingBatterySectionDetail'", LinearLayout.class);
    target.settingHideDisabledSectionDetail = Utils.findRequiredViewAsType(source, R.id.settingHideDisabledSectionDetail, "field 'settingHideDisabledSectionDetail'", LinearLayout.class);
    // bluetoothSection, its header and its detail are bound separately, and only the detail row is
    // clickable.
    target.bluetoothSection = Utils.findRequiredViewAsType(source, R.id.bluetoothSection, "field 'bluetoothSection'", LinearLayout.class);
    target.bluetoothSectionHeader = Utils.findRequiredViewAsType(source, R.id.bluetoothSectionHeader, "field 'bluetoothSectionHeader'", LinearLayout.class);
    // The bluetooth detail row is bound and wired like the other clickable views and calls
    // bluetoothSectionClick.
    view = Utils.findRequiredView(source, R.id.bluetoothSectionDetail, "field 'bluetoothSectionDetail' and method 'bluetoothSectionClick'");
    target.bluetoothSectionDetail = Utils.castView(view, R.id.bluetoothSectionDetail, "field 'bluetoothSectionDetail'", LinearLayout.class);
    bluetoothSectionDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.bluetoothSectionClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // Calling unbind twice throws IllegalStateException instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields removes the fragment's references to its old views.
    target.entrVersionTextView = null;
    target.solmeriaVersionTextView = null;
    target.settingPasscodeSectionDetail = null;
    target.developerOptionsComponent = null;
    target.settingTwoFactorSectionDetail = null;
    target.settingProximitySectionDetail = null;
    target.settingLocationVisibilitySectionDetail = null;
    target.benchmarkSectionDetail = null;
    target.settingDefaultViewSectionDetail = null;
    target.settingKnockKnockSectionDetail = null;
    target.settingVirtualKeyboardSectionDetail = null;
    target.settingAutoOpenSection = null;
    target.settingAutoOpenSectionDetail = null;
    target.settingHintSectionDetail = null;
    target.settingBatterySectionDetail = null;
    target.settingHideDisabledSectionDetail = null;
    target.bluetoothSection = null;
    target.bluetoothSectionHeader = null;
    target.bluetoothSectionDetail = null;

    // Each listener is removed before its view reference is dropped, so a detached view no longer
    // calls back into the fragment.
    solmeriaVersionTextViewView.setOnClickListener(null);
    solmeriaVersionTextViewView = null;
    developerOptionsComponentView.setOnClickListener(null);
    developerOptionsComponentView = null;
    bluetoothSectionDetailView.setOnClickListener(null);
    bluetoothSectionDetailView = null;
  }
}
