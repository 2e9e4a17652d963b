/*
 * Connects a reservation cell's views to its ViewHolder by resource id and clears them on unbind.
 * The constructor finds each of the six views and checks its type, failing with the field name if
 * the layout lacks one. unbind nulls the same fields and works only once; a second call throws
 * because the target is already cleared.
 */
package com.solmeria.solmeria.adapters.airbnb;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class AirbnbReservationsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AirbnbReservationsAdapter.ViewHolder target;

  @UiThread
  public AirbnbReservationsAdapter$ViewHolder_ViewBinding(
      AirbnbReservationsAdapter.ViewHolder target, View source) {
    this.target = target;

    // cellLinearLayout is the view whose background the adapter colors for highlighted rows.
    target.cellLinearLayout = Utils.findRequiredViewAsType(source, R.id.cellLinearLayout, "field 'cellLinearLayout'", LinearLayout.class);
    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.iconImageView, "field 'iconImageView'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", FontTextView.class);
    target.accessTextView = Utils.findRequiredViewAsType(source, R.id.accessTextView, "field 'accessTextView'", FontTextView.class);
    target.checkinTextView = Utils.findRequiredViewAsType(source, R.id.checkinTextView, "field 'checkinTextView'", FontTextView.class);
    target.placeTextView = Utils.findRequiredViewAsType(source, R.id.placeTextView, "field 'placeTextView'", FontTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AirbnbReservationsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeat call fail at the check above.
    this.target = null;

    target.cellLinearLayout = null;
    target.iconImageView = null;
    target.titleTextView = null;
    target.accessTextView = null;
    target.checkinTextView = null;
    target.placeTextView = null;
  }
}
