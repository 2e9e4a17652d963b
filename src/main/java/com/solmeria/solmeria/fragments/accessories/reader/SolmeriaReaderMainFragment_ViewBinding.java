/*
 * Connects SolmeriaReaderMainFragment to its inflated layout. Six views are looked up and stored
 * on the fragment. Three of them (the reader settings section, the unpair button and the
 * write-tags section) get debounced click listeners that call the matching fragment action. unbind
 * nulls all six fields, detaches the three listeners, and throws if called a second time. The
 * constructor must run on the UI thread against a view holding every id.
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
import com.solmeria.solmeria.view.FontButton;

public class SolmeriaReaderMainFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is how a second unbind is detected.
   */
  private SolmeriaReaderMainFragment target;

  /**
   * The three clickable views are kept here so unbind can detach their listeners after the
   * fragment's fields are nulled.
   */
  private View viewReaderSettings;

  private View viewUnpairButton;

  private View viewWriteTagsSection;

  @UiThread
  public SolmeriaReaderMainFragment_ViewBinding(final SolmeriaReaderMainFragment target, View source) {
    this.target = target;

    View view;
    // Found once as a plain View, since it serves both as a field and as a click target.
    view = Utils.findRequiredView(source, R.id.readerSettings, "field 'readerSettings' and method 'readerSettingsAction'");
    target.readerSettings = Utils.castView(view, R.id.readerSettings, "field 'readerSettings'", LinearLayout.class);
    viewReaderSettings = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.readerSettingsAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.unpairButton, "field 'unpairButton' and method 'unpairAction'");
    target.unpairButton = Utils.castView(view, R.id.unpairButton, "field 'unpairButton'", FontButton.class);
    viewUnpairButton = view;
    // Debouncing means a quick double tap on unpair runs unpairAction once instead of opening two
    // progress dialogs and requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.unpairAction();
      }
    });
    // The header views have no click handlers, so they are only looked up and cast.
    target.readerSettingsHeader = Utils.findRequiredViewAsType(source, R.id.readerSettingsHeader, "field 'readerSettingsHeader'", LinearLayout.class);
    target.writeTagsHeader = Utils.findRequiredViewAsType(source, R.id.writeTagsHeader, "field 'writeTagsHeader'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.writeTagsSection, "field 'writeTagsSection' and method 'writeTagsAction'");
    target.writeTagsSection = Utils.castView(view, R.id.writeTagsSection, "field 'writeTagsSection'", LinearLayout.class);
    viewWriteTagsSection = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.writeTagsAction();
      }
    });
    target.pairSettingsHeader = Utils.findRequiredViewAsType(source, R.id.pairSettingsHeader, "field 'pairSettingsHeader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SolmeriaReaderMainFragment target = this.target;
    // Clearing target before anything else makes a repeated unbind fail immediately instead of
    // nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.readerSettings = null;
    target.unpairButton = null;
    target.readerSettingsHeader = null;
    target.writeTagsHeader = null;
    target.writeTagsSection = null;
    target.pairSettingsHeader = null;

    // Detaching each listener drops the anonymous classes' references to the fragment, so the
    // views no longer keep it reachable.
    viewReaderSettings.setOnClickListener(null);
    viewReaderSettings = null;
    viewUnpairButton.setOnClickListener(null);
    viewUnpairButton = null;
    viewWriteTagsSection.setOnClickListener(null);
    viewWriteTagsSection = null;
  }
}
