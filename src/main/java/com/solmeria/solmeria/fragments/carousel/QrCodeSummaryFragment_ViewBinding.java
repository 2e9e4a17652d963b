/*
 * Assigns the fragment's view fields from an inflated layout and later clears them. The
 * constructor looks up each id in the source view and casts it to the field's type, and
 * findRequiredViewAsType fails when a view is missing or of the wrong type. unbind nulls the
 * target reference first and then every bound field, so the fragment holds no views after its
 * onDestroy.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class QrCodeSummaryFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; its null state marks the bindings as cleared.
   */
  private QrCodeSummaryFragment target;

  @UiThread
  public QrCodeSummaryFragment_ViewBinding(QrCodeSummaryFragment target, View source) {
    this.target = target;

    // The strings name the field for the error message raised when the lookup fails.
    target.infoRelativeLayout = Utils.findRequiredViewAsType(source, R.id.infoRelativeLayout, "field 'infoRelativeLayout'", LinearLayout.class);
    target.qrCodeTitleTextView = Utils.findRequiredViewAsType(source, R.id.qrCodeTitleTextView, "field 'qrCodeTitleTextView'", FontTextView.class);
    target.qrCodeKeyTypeTextView = Utils.findRequiredViewAsType(source, R.id.qrCodeKeyTypeTextView, "field 'qrCodeKeyTypeTextView'", FontTextView.class);
    target.qrCodeDescTextView = Utils.findRequiredViewAsType(source, R.id.qrCodeDescTextView, "field 'qrCodeDescTextView'", FontTextView.class);
    target.qrCodePositionTextView = Utils.findRequiredViewAsType(source, R.id.qrCodePositionTextView, "field 'qrCodePositionTextView'", FontTextView.class);
    // The field name differs from the layout id: requestButton comes from qrCodeGetKeyButton.
    target.requestButton = Utils.findRequiredViewAsType(source, R.id.qrCodeGetKeyButton, "field 'requestButton'", FontButton.class);
    target.mapRelativeLayout = Utils.findRequiredViewAsType(source, R.id.mapRelativeLayout, "field 'mapRelativeLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    QrCodeSummaryFragment target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeated call hits the guard above.
    this.target = null;

    target.infoRelativeLayout = null;
    target.qrCodeTitleTextView = null;
    target.qrCodeKeyTypeTextView = null;
    target.qrCodeDescTextView = null;
    target.qrCodePositionTextView = null;
    target.requestButton = null;
    target.mapRelativeLayout = null;
  }
}
