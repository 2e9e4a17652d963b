/*
 * Binds the five views of QrCodeScannerFragment by id when constructed, and clears them on unbind.
 * Each lookup is required, so a missing view or wrong type fails while binding.
 */
package com.solmeria.solmeria.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.camera.CameraSourcePreview;
import com.solmeria.solmeria.view.FontButton;

public class QrCodeScannerFragment_ViewBinding implements Unbinder {
  private QrCodeScannerFragment target;

  @UiThread
  public QrCodeScannerFragment_ViewBinding(QrCodeScannerFragment target, View source) {
    this.target = target;

    target.codeScanLayout = Utils.findRequiredViewAsType(source, R.id.codeScanLayout, "field 'codeScanLayout'", LinearLayout.class);
    target.codeDigitLayout = Utils.findRequiredViewAsType(source, R.id.codeDigitLayout, "field 'codeDigitLayout'", LinearLayout.class);
    target.couponCodeLayout = Utils.findRequiredViewAsType(source, R.id.couponCodeLayout, "field 'couponCodeLayout'", LinearLayout.class);
    target.codeScanButton = Utils.findRequiredViewAsType(source, R.id.codeScanButton, "field 'codeScanButton'", FontButton.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", CameraSourcePreview.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    QrCodeScannerFragment target = this.target;
    // A second unbind throws, because target is cleared after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields means the fragment's view fields are null after onDestroyView.
    target.codeScanLayout = null;
    target.codeDigitLayout = null;
    target.couponCodeLayout = null;
    target.codeScanButton = null;
    target.preview = null;
  }
}
