/*
 * Binds the views of an AirbnbListFragment layout to the fragment's fields and wires its two
 * buttons to fragment methods; unbind() later undoes both. The constructor runs once on the UI
 * thread with the inflated root view, and each lookup is required, so a layout missing any of
 * these ids fails at bind time rather than later. unbind() may be called only once per binding.
 */
package com.solmeria.solmeria.fragments.airbnb;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class AirbnbListFragment_ViewBinding implements Unbinder {
  /**
   * Serves as the bound flag: it is non-null from construction until unbind(), and unbind() checks
   * it to refuse a second call.
   */
  private AirbnbListFragment fragment;

  /**
   * The clickable views are kept here as well as in the fragment, because unbind() nulls the
   * fragment fields before it removes their listeners.
   */
  private View reservationsButtonView;

  private View listingsButtonView;

  @UiThread
  public AirbnbListFragment_ViewBinding(final AirbnbListFragment fragment, View view) {
    this.fragment = fragment;

    fragment.noConnectionImageView = Utils.findRequiredViewAsType(view, R.id.noConnectionImageView, "field 'noConnectionImageView'", ImageView.class);
    View view1= Utils.findRequiredView(view, R.id.reservationsButton, "field 'reservationsButton' and method 'reservationButtonAction'");
    fragment.reservationsButton = Utils.castView(view1, R.id.reservationsButton, "field 'reservationsButton'", FontButton.class);
    reservationsButtonView = view1;
    // ButterKnife's debouncing listener ignores a second click that arrives before the first has
    // been handled, so a quick double tap runs reservationButtonAction once.
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.reservationButtonAction();
      }
    });
    View view2= Utils.findRequiredView(view, R.id.listingsButton, "field 'listingsButton' and method 'listingButtonAction'");
    fragment.listingsButton = Utils.castView(view2, R.id.listingsButton, "field 'listingsButton'", FontButton.class);
    listingsButtonView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.listingButtonAction();
      }
    });

    fragment.refreshLayout = Utils.findRequiredViewAsType(view, R.id.airbnbListRefreshLayout, "field 'refreshLayout'", CustomSwipeToRefresh.class);
    fragment.emptyTextView = Utils.findRequiredViewAsType(view, R.id.emptyTextView, "field 'emptyTextView'", FontTextView.class);
    fragment.listView = Utils.findRequiredViewAsType(view, R.id.listView, "field 'listView'", ListView.class);
    fragment.loadingProgressbar = Utils.findRequiredViewAsType(view, R.id.loadingProgressbar, "field 'loadingProgressbar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AirbnbListFragment fragment = this.fragment;
    // A second unbind() fails loudly instead of silently nulling an already cleared fragment.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.noConnectionImageView = null;
    fragment.reservationsButton = null;
    fragment.listingsButton = null;
    fragment.refreshLayout = null;
    fragment.emptyTextView = null;
    fragment.listView = null;
    fragment.loadingProgressbar = null;

    // Listeners are removed through the saved views because the fragment's own button fields were
    // set to null just above.
    reservationsButtonView.setOnClickListener(null);
    reservationsButtonView = null;
    listingsButtonView.setOnClickListener(null);
    listingsButtonView = null;
  }
}
