/*
 * Binds the reservation fragment's push setting row, confirm button and invite language views to
 * its fields, and routes confirm clicks to confirmButtonAction through a debouncing listener.
 * Every lookup is required, so a missing id fails when the binding is created. unbind() nulls
 * those fields and removes the click listener, and it may run only once.
 */
package com.solmeria.solmeria.fragments.airbnb;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class AirbnbReservationFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind() clears it and uses it to detect a repeated call.
   */
  private AirbnbReservationFragment fragment;

  /**
   * Kept so unbind() can remove the click listener after the fragment's confirmBtn field has been
   * nulled.
   */
  private View confirmButtonView;

  @UiThread
  public AirbnbReservationFragment_ViewBinding(final AirbnbReservationFragment fragment,
      View view) {
    this.fragment = fragment;

    fragment.notifyPushSetting = Utils.findRequiredViewAsType(view, R.id.notifyPushSetting, "field 'notifyPushSetting'", LinearLayout.class);
    View view1= Utils.findRequiredView(view, R.id.confirmButton, "field 'confirmBtn' and method 'confirmButtonAction'");
    fragment.confirmBtn = Utils.castView(view1, R.id.confirmButton, "field 'confirmBtn'", FontButton.class);
    confirmButtonView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.confirmButtonAction();
      }
    });

    fragment.selectedLanguageRelativeLayout = Utils.findRequiredViewAsType(view, R.id.mailLanguageRelativeLayout, "field 'selectedLanguageRelativeLayout'", RelativeLayout.class);
    fragment.inviteLanguageSection = Utils.findRequiredViewAsType(view, R.id.inviteLanguageSection, "field 'inviteLanguageSection'", LinearLayout.class);
    fragment.mailLanguageHeader = Utils.findRequiredViewAsType(view, R.id.mailLanguageHeader, "field 'mailLanguageHeader'", LinearLayout.class);
    fragment.languageNameTextView = Utils.findRequiredViewAsType(view, R.id.invitationLanguageText, "field 'languageNameTextView'", FontTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AirbnbReservationFragment fragment = this.fragment;
    // A second call throws instead of clearing fields that are already null.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.notifyPushSetting = null;
    fragment.confirmBtn = null;
    fragment.selectedLanguageRelativeLayout = null;
    fragment.inviteLanguageSection = null;
    fragment.mailLanguageHeader = null;
    fragment.languageNameTextView = null;

    // The listener is removed through the saved view, because fragment.confirmBtn is already null
    // at this point.
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
