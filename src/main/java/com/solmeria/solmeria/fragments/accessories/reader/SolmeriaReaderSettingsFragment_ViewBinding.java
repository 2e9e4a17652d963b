/*
 * Runs when ButterKnife.bind is called in onCreateView: the constructor looks up each required
 * view by ID and stores it, cast, in the fragment's fields, and wires the version tap. unbind,
 * called from onDestroyView, nulls those fields and removes the listener, and may run only once
 * per binding.
 */
package com.solmeria.solmeria.fragments.accessories.reader;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

/**
 * Binds the annotated views of SolmeriaReaderSettingsFragment and routes taps on versionSection to
 * versionAction through a debouncing listener, so rapid repeat taps are dropped.
 */
public class SolmeriaReaderSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run; that is how a second unbind is detected.
   */
  private SolmeriaReaderSettingsFragment target;

  /**
   * Kept separately so unbind can still remove the click listener after it has nulled the
   * fragment's versionSection field.
   */
  private View versionSectionView;

  @UiThread
  public SolmeriaReaderSettingsFragment_ViewBinding(final SolmeriaReaderSettingsFragment target, View source) {
    this.target = target;

    View view;
    // Throws when the ID is absent from the inflated layout or the view has the wrong type; the
    // quoted text names the field in that error.
    target.readerSettingsHeader = Utils.findRequiredViewAsType(source, R.id.readerSettingsHeader, "field 'readerSettingsHeader'", LinearLayout.class);
    target.readerCorrectTagSection = Utils.findRequiredViewAsType(source, R.id.readerCorrectTagSection, "field 'readerCorrectTagSection'", LinearLayout.class);
    target.readerIncorrectTagSection = Utils.findRequiredViewAsType(source, R.id.readerIncorrectTagSection, "field 'readerIncorrectTagSection'", LinearLayout.class);
    target.readerIncorrectPinSection = Utils.findRequiredViewAsType(source, R.id.readerIncorrectPinSection, "field 'readerIncorrectPinSection'", LinearLayout.class);
    target.buttonDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.buttonDescriptionTextView, "field 'buttonDescriptionTextView'", FontTextView.class);
    target.pairSettingsHeader = Utils.findRequiredViewAsType(source, R.id.pairSettingsHeader, "field 'pairSettingsHeader'", LinearLayout.class);
    target.versionTitle = Utils.findRequiredViewAsType(source, R.id.versionTitle, "field 'versionTitle'", FontTextView.class);
    // Looked up untyped first, so the same view can be cast into the field and also receive the
    // click listener.
    view = Utils.findRequiredView(source, R.id.versionSection, "field 'versionSection' and method 'versionAction'");
    target.versionSection = Utils.castView(view, R.id.versionSection, "field 'versionSection'", LinearLayout.class);
    versionSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.versionAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SolmeriaReaderSettingsFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.readerSettingsHeader = null;
    target.readerCorrectTagSection = null;
    target.readerIncorrectTagSection = null;
    target.readerIncorrectPinSection = null;
    target.buttonDescriptionTextView = null;
    target.pairSettingsHeader = null;
    target.versionTitle = null;
    target.versionSection = null;

    // Removing the listener stops a late tap from calling versionAction on a fragment whose view
    // is gone.
    versionSectionView.setOnClickListener(null);
    versionSectionView = null;
  }
}
