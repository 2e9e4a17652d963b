/*
 * Connects the `DownloadFirmwareFragment` fields to their views found in the layout and sends
 * start-button clicks to `onClick`. It implements ButterKnife's `Unbinder`, so `unbind()` clears
 * those fields and the listener again.
 */
package com.solmeria.solmeria.fragments.otau;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class DownloadFirmwareFragment_ViewBinding implements Unbinder {
  /**
   * Null after `unbind()`, which is how a second unbind is detected.
   */
  private DownloadFirmwareFragment target;

  /**
   * Kept so that `unbind()` can remove the click listener from the button.
   */
  private View startBtnView;

  @UiThread
  public DownloadFirmwareFragment_ViewBinding(final DownloadFirmwareFragment target, View source) {
    this.target = target;

    View view;
    target.titleText = Utils.findRequiredViewAsType(source, R.id.otauStartTitleTextView, "field 'titleText'", FontTextView.class);
    target.descriptionText = Utils.findRequiredViewAsType(source, R.id.otauStartDescriptionTextView, "field 'descriptionText'", FontTextView.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressbar, "field 'loadingProgressBar'", ProgressBar.class);
    // The button view is looked up once and used both as the bound field and as the click source.
    view = Utils.findRequiredView(source, R.id.otauStartStartButton, "field 'startBtn' and method 'onClick'");
    target.startBtn = Utils.castView(view, R.id.otauStartStartButton, "field 'startBtn'", FontButton.class);
    startBtnView = view;
    // ButterKnife's `DebouncingOnClickListener` drops clicks that arrive too soon after the
    // previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadFirmwareFragment target = this.target;
    // A second call to `unbind()` throws instead of clearing the bindings twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.descriptionText = null;
    target.loadingProgressBar = null;
    target.startBtn = null;

    startBtnView.setOnClickListener(null);
    startBtnView = null;
  }
}
