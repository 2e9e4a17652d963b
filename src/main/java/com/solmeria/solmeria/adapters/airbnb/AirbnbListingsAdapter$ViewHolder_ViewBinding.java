/*
 * Connects one inflated listing cell to its ViewHolder. The constructor looks up each view by its
 * resource id and stores it in the matching holder field. unbind clears those fields again. The
 * constructor must run on the UI thread before any holder field is read, and unbind can succeed
 * only once: a second call finds no target and throws.
 */
package com.solmeria.solmeria.adapters.airbnb;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class AirbnbListingsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AirbnbListingsAdapter.ViewHolder target;

  /**
   * Takes the holder to fill and the root view of the cell layout, which must contain every id
   * listed below.
   */
  @UiThread
  public AirbnbListingsAdapter$ViewHolder_ViewBinding(AirbnbListingsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is missing from the layout or its
    // view has another type, so a layout change that drops a view fails here rather than later as
    // a null.
    target.sectionTitleTextView = Utils.findRequiredViewAsType(source, R.id.sectionTitleTextView, "field 'sectionTitleTextView'", FontTextView.class);
    target.addressTitleTextView = Utils.findRequiredViewAsType(source, R.id.addressTitleTextView, "field 'addressTitleTextView'", FontTextView.class);
    target.addressTextView = Utils.findRequiredViewAsType(source, R.id.addressTextView, "field 'addressTextView'", FontTextView.class);
    target.checkinTitleTextView = Utils.findRequiredViewAsType(source, R.id.checkinTitleTextView, "field 'checkinTitleTextView'", FontTextView.class);
    target.checkinTextView = Utils.findRequiredViewAsType(source, R.id.checkinTextView, "field 'checkinTextView'", FontTextView.class);
    target.pairedKeysTitleTextView = Utils.findRequiredViewAsType(source, R.id.pairedKeysTitleTextView, "field 'pairedKeysTitleTextView'", FontTextView.class);
    target.pairedKeysTextView = Utils.findRequiredViewAsType(source, R.id.pairedKeysTextView, "field 'pairedKeysTextView'", FontTextView.class);
    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.iconImageView, "field 'iconImageView'", ImageView.class);
    target.listingButton = Utils.findRequiredViewAsType(source, R.id.listingButton, "field 'listingButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AirbnbListingsAdapter.ViewHolder target = this.target;
    // A repeat call fails here with an exception instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references keeps the holder from pointing at views of a layout that is no
    // longer in use.
    target.sectionTitleTextView = null;
    target.addressTitleTextView = null;
    target.addressTextView = null;
    target.checkinTitleTextView = null;
    target.checkinTextView = null;
    target.pairedKeysTitleTextView = null;
    target.pairedKeysTextView = null;
    target.iconImageView = null;
    target.listingButton = null;
  }
}
