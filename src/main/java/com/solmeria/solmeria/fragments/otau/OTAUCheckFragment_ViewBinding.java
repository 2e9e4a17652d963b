/*
 * Connects OTAUCheckFragment's annotated fields to views in an inflated layout and routes
 * otauButton clicks to submit. The constructor looks up each required view by id, casts it to the
 * field's type, and installs a click listener on the button. unbind reverses this by clearing the
 * fields and the listener, and may run only once.
 */
package com.solmeria.solmeria.fragments.otau;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;

public class OTAUCheckFragment_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind, so a second call can be detected.
   */
  private OTAUCheckFragment target;

  /**
   * Kept apart from the target's field so that unbind can still remove the listener after that
   * field is cleared.
   */
  private View otauButtonView;

  @UiThread
  public OTAUCheckFragment_ViewBinding(final OTAUCheckFragment target, View source) {
    this.target = target;

    View view;
    target.checkTextView = Utils.findRequiredViewAsType(source, R.id.checkTextView, "field 'checkTextView'", FontTextView.class);
    target.checkDescTextView = Utils.findRequiredViewAsType(source, R.id.checkDescTextView, "field 'checkDescTextView'", FontTextView.class);
    target.checkNoUpdateTextView = Utils.findRequiredViewAsType(source, R.id.checkNoUpdateTextView, "field 'checkNoUpdateTextView'", FontTextView.class);
    target.lockHeaderInfoLocation = Utils.findRequiredViewAsType(source, R.id.lockHeaderInfoLocation, "field 'lockHeaderInfoLocation'", LinearLayout.class);
    target.lockHeaderNameEditText = Utils.findRequiredViewAsType(source, R.id.lockHeaderNameEditText, "field 'lockHeaderNameEditText'", FontEditText.class);
    target.lockHeaderDescriptionEditText = Utils.findRequiredViewAsType(source, R.id.lockHeaderDescriptionEditText, "field 'lockHeaderDescriptionEditText'", FontEditText.class);
    // The button is fetched first as a plain View, so the same reference serves both the typed
    // field and the listener.
    view = Utils.findRequiredView(source, R.id.otauButton, "field 'otauButton' and method 'submit'");
    target.otauButton = Utils.castView(view, R.id.otauButton, "field 'otauButton'", FontButton.class);
    otauButtonView = view;
    // Clicks pass through a DebouncingOnClickListener before they reach submit.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.submit(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    OTAUCheckFragment target = this.target;
    // A second unbind throws instead of silently doing nothing, so each binding must be unbound
    // exactly once, as onDestroyView does.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkTextView = null;
    target.checkDescTextView = null;
    target.checkNoUpdateTextView = null;
    target.lockHeaderInfoLocation = null;
    target.lockHeaderNameEditText = null;
    target.lockHeaderDescriptionEditText = null;
    target.otauButton = null;

    // Removing the listener drops the button's reference to the fragment.
    otauButtonView.setOnClickListener(null);
    otauButtonView = null;
  }
}
