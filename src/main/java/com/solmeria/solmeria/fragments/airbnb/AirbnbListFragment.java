/*
 * Shows reservations and listings from the rental account in one ListView, switched by two tab
 * buttons. onResume either redraws from the cached lists or calls authenticate; on success
 * authenticate fetches reservations and then listings through reloadData, and on failure it
 * replaces this screen with AirbnbConnectFragment. selectedTab drives updateTabButtons and
 * updateAdapter, which rebuild the buttons and adapter from the shared reservations and listings
 * lists. Choosing a listing opens a lock picker whose callback creates or updates a peripheral
 * group, pairs it to the listing by group id and reloads the listings. Each network result arrives
 * through requestCallback, which casts the untyped response before a typed handler runs.
 */
package com.solmeria.solmeria.fragments.airbnb;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.airbnb.AirbnbListingsAdapter;
import com.solmeria.solmeria.adapters.airbnb.AirbnbReservationsAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroupUpdateParams;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnb;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbListing;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbListingKey;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbListings;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbReservation;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbReservations;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupSelectPeripheralsFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AirbnbListFragment extends ActionbarFragment
{

    private static final String TAG = "AirbnbListFragment";

    private Unbinder unbinder;

    @BindView(R.id.airbnbListRefreshLayout)
    CustomSwipeToRefresh refreshLayout;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyTextView)
    FontTextView emptyTextView;
    @BindView(R.id.reservationsButton)
    FontButton reservationsButton;
    @BindView(R.id.listingsButton)
    FontButton listingsButton;

    @BindView(R.id.loadingProgressbar)
    ProgressBar loadingProgressbar;
    @BindView(R.id.noConnectionImageView)
    ImageView noConnectionImageView;

    /**
     * Replaced on every updateAdapter call; its concrete type is what tells the item click
     * listener that the rows are reservations.
     */
    private ArrayAdapter adapter;
    /**
     * 0 is reservations and 1 is listings; updateAdapter and updateTabButtons treat every value
     * other than 1 as reservations.
     */
    private int selectedTab;
    /**
     * Set true for each new view in onCreateView and cleared only when onResume takes the
     * authenticate branch, so the default tab is picked once per view.
     */
    private boolean firstLoad;

    /**
     * Set after a successful authorization; together with a non-empty listings list it lets
     * onResume skip the network.
     */
    private ResponseObject authorization;
    private List<SCKAirbnbReservation> reservations = new ArrayList<>();
    private List<SCKAirbnbListing> listings = new ArrayList<>();
    /**
     * Set by selectListing and read later, inside the picker callback, by createGroupForListing
     * and updateGroupForListing.
     */
    private SCKAirbnbListing selectedListing;
    /**
     * Btcodes returned by the lock picker, sent as the group's btcodes in both the create and the
     * update path.
     */
    private ArrayList<String> selectedBtcodes;



    // Consumes the touch only when the already selected tab is pressed down
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        // Returning true consumes the event, so the button gets no press and no click follows.
        // ACTION_UP always ends false: a matching tag returns early, otherwise the final
        // comparison is false. Only ACTION_DOWN can return true. Example: with selectedTab 1, a
        // DOWN on the listings button (tag 1) returns true, while a DOWN on the reservations
        // button (tag 0) returns false and the click goes through. The cast needs the Integer tags
        // that setupViews sets.
        public boolean onTouch(View v, MotionEvent event)
        {
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                if (selectedTab == (Integer) v.getTag())
                {
                    return false;
                }
            }
            else if (event.getAction() != MotionEvent.ACTION_DOWN)
            {
                return false;
            }

            return selectedTab == (Integer) v.getTag();
        }
    };


    private void openConnectFragment()
    {
        // Called when authorization fails, so an unauthorized user lands on the connect screen in
        // place of this list.
        AirbnbConnectFragment fragment = new AirbnbConnectFragment();
        replaceFragment(fragment, AirbnbConnectFragment.class.getName(), false, false);
    }


    @OnClick(R.id.reservationsButton)
    public void reservationButtonAction()
    {

    }


    @OnClick(R.id.listingsButton)
    public void listingButtonAction()
    {

    }

    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // updateAdapter calls updateTabButtons again, but calling it here first still restyles
            // the buttons when updateAdapter returns early because listView is null.
            selectedTab = (Integer) v.getTag();
            updateTabButtons();
            updateAdapter();
        }
    };



    private void selectListing(final SCKAirbnbListing listing)
    {
        // Stored before the picker opens because the picker's callback runs later and the create
        // and update paths read this field, not the parameter.
        this.selectedListing = listing;

        LockGroupSelectPeripheralsFragment fragment = LockGroupSelectPeripheralsFragment.newInstance(listing.peripheralGroup(), new LockGroupSelectPeripheralsFragment.LockGroupSelectionCallback()
        {
            @Override
            public void onSelectedPeripherals(ArrayList<String> selectedBtcodes, ArrayList<Peripheral> selectedLocks)
            {
                AirbnbListFragment.this.selectedBtcodes = selectedBtcodes;
                if (listing.hasTarget())
                {
                    updateGroupForListing(); // Binding the already existing group to this listing
                }
                else
                {
                    createGroupForListing(); // Binding a new group to this listing
                }
            }
        });

        // Both settings are applied to the instance before it is shown; the group itself is
        // created or updated by the callback above.
        fragment.minimumSelection = 1;
        fragment.createPeripheralGroup = false;
        replaceFragment(fragment);
    }


    private void showReservation(final SCKAirbnbReservation reservation)
    {
        // There are three cases. A reservation with no listing is only logged. A listing without
        // solmeria_listing, or whose solmeria_listing has neither a group nor a peripheral, asks
        // for setup. Any other reservation opens its detail screen.
        if (reservation.listing == null)
        {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null reservation.listing");
        }
        else if (reservation.listing.solmeria_listing == null || (reservation.listing.solmeria_listing.peripheralGroup() == null && reservation.listing.solmeria_listing.peripheral() == null))
        {
            // The listener ignores its yes argument and always calls selectListing with the
            // reservation's listing.
            AlertUtils.sendTwoButtonsAlert(getString(R.string.airbnb), getString(R.string.airbnb_listing_setup_is_required), getString(R.string.setup), getString(R.string.cancel), activity, new AlertUtils.OnYesClickListener()
            {
                @Override
                public void onClick(boolean yes)
                {
                    selectListing(reservation.listing);
                }
            });
        }
        else
        {
            AirbnbReservationFragment fragment = AirbnbReservationFragment.newInstance(reservation, new AirbnbReservationFragment.PrivilegeSelectionListener()
            {
                @Override
                public void onPrivilegeSelected(@NonNull Privilege privilege)
                {
                    // Once a privilege is chosen, the reservations are fetched again; on success
                    // the list is replaced and redrawn, on failure the old list stays and the
                    // listings are not touched.
                    SCKAirbnb.getReservationsCallback(new ResponseCallback()
                    {
                        public void onReservationsLoaded(boolean success, SCKAirbnbReservations response)
                        {
                            if (success)
                            {
                                reservations.clear();
                                reservations.addAll(response.list);
                                updateAdapter();
                            }
                        }

                        @Override
                        public void requestCallback(boolean success, Object response)
                        {
                            onReservationsLoaded(success, (SCKAirbnbReservations) response);
                        }
                    });
                }
            });
            replaceFragment(fragment);
        }
    }


    private void setupViews()
    {
        refreshLayout.setColorSchemeResources(R.color.violet);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh goes through reloadData(), which picks the default tab again
                // from the new listings.
                reloadData();
            }
        });

        // The tags must be set before the touch and click listeners can fire, because both cast
        // them to Integer.
        reservationsButton.setTag(0); // tab 0
        listingsButton.setTag(1); // tab 1

        reservationsButton.setOnTouchListener(touchListener);
        listingsButton.setOnTouchListener(touchListener);

        reservationsButton.setOnClickListener(tabClickListener);
        listingsButton.setOnClickListener(tabClickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only reservation rows react here; listing rows report a selection through the
                // OnListingSelectedListener given to AirbnbListingsAdapter.
                if (adapter instanceof AirbnbReservationsAdapter)
                {
                    SCKAirbnbReservation reservation = (SCKAirbnbReservation) adapter.getItem(position);
                    showReservation(reservation);
                }
            }
        });
    }



    private void chooseDefaultTab()
    {
        // Picks reservations when any listing already has a peripheral or a group behind its
        // solmeria_listing, otherwise listings. Example: two listings, one whose solmeria_listing
        // has a peripheral, give tab 0; an empty list or listings without solmeria_listing give
        // tab 1.
        boolean hasSolmeriaData = false;
        for (SCKAirbnbListing listing : listings)
        {
            if (listing.solmeria_listing != null)
            {
                if (listing.solmeria_listing.peripheral() != null || listing.solmeria_listing.peripheralGroup() != null) {
                    hasSolmeriaData = true;
                    break;
                }
            }
        }

        selectedTab = hasSolmeriaData ? 0 : 1;
    }


    private void updateAdapter()
    {
        // Network callbacks can arrive after the fragment is detached or after onDestroyView
        // nulled the bound views, so nothing is drawn then.
        if (!isAdded() || listView == null)
        {
            return;
        }

        updateTabButtons();

        if (selectedTab != 1)
        {
            if (reservations.size() == 0)
            {
                emptyTextView.setText(R.string.no_reservations);
                emptyTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyTextView.setVisibility(View.GONE);
            }

            // A new adapter is built from the current list on every call, so each redraw reflects
            // the lists as they are at that moment.
            adapter = new AirbnbReservationsAdapter(getContext(), reservations);
        }
        else
        {
            if (listings.size() == 0)
            {
                emptyTextView.setText(R.string.no_listings);
                emptyTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyTextView.setVisibility(View.GONE);
            }

            adapter = new AirbnbListingsAdapter(getContext(), listings, new AirbnbListingsAdapter.OnListingSelectedListener() {
                @Override
                public void OnListingSelected(SCKAirbnbListing listing) {
                    selectListing(listing);
                }
            });
        }

        listView.setAdapter(adapter);
    }


    /** Change the status of the buttons according the state */
    private void updateTabButtons()
    {
        if (!isAdded())
        {
            return;
        }

        // In each branch the two calls differ only in the first boolean, which is true for the
        // active tab. The violet drawables and colors are used while reservations are active, the
        // gray ones while listings are.
        if (selectedTab != 1) // reservations
        {
            CommonUtilities.changeButtonStatus(AirbnbListFragment.this.getResources(), reservationsButton,
                    true, true, false, null,
                    R.drawable.button_rectangular_violet_full,
                    R.drawable.button_rectangular_violet_border,
                    R.drawable.button_rectangular_empty_gray,
                    R.color.light_gray_violet,
                    R.color.violet_light_gray,
                    R.color.disabled_gray, R.color.violet, R.color.light_gray);

            CommonUtilities.changeButtonStatus(AirbnbListFragment.this.getResources(), listingsButton,
                    false, true, false, null,
                    R.drawable.button_rectangular_violet_full,
                    R.drawable.button_rectangular_violet_border,
                    R.drawable.button_rectangular_empty_gray,
                    R.color.light_gray_violet,
                    R.color.violet_light_gray,
                    R.color.disabled_gray,
                    R.color.violet, R.color.light_gray);
        }
        else // listings
        {
            CommonUtilities.changeButtonStatus(AirbnbListFragment.this.getResources(), reservationsButton,
                    false, true, false, null,
                    R.drawable.button_rectangular_full_dark_gray,
                    R.drawable.button_rectangular_gray_border,
                    R.drawable.button_rectangular_empty_gray,
                    R.color.light_gray_violet,
                    R.color.medium_gray,
                    R.color.disabled_gray, R.color.medium_gray, R.color.light_gray);

            CommonUtilities.changeButtonStatus(AirbnbListFragment.this.getResources(), listingsButton,
                    true, true, false, null,
                    R.drawable.button_rectangular_full_dark_gray,
                    R.drawable.button_rectangular_gray_border,
                    R.drawable.button_rectangular_empty_gray,
                    R.color.light_gray_violet,
                    R.color.medium_gray,
                    R.color.disabled_gray, R.color.medium_gray, R.color.light_gray);
        }
    }


    private void createGroupForListing()
    {
        // Creates a group named "AIRBNB " plus the listing name over selectedBtcodes, pairs it
        // with selectedListing through a key whose type is group, field is id and value is the new
        // group's id, then reloads the listings. The dialog stays up through all three calls. It
        // is dismissed at the first failure, which shows the server error, or after the reload.
        // Example: listing "Loft" and a returned id of 42 give the name "AIRBNB Loft" and
        // target_value "42".
        LogHelperApp.i(TAG, "createPeripheralGroup");
        final ProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.binding_listing_keys_together));
        progressDialog.show();

        PeripheralGroupUpdateParams params = new PeripheralGroupUpdateParams();
        params.name = "AIRBNB " + selectedListing.name;
        params.preloaded_pins = 5;
        params.btcodes = selectedBtcodes;

        PeripheralGroup.createPeripheralGroupCallback(params, new ResponseCallback()
        {
            public void onGroupCreated(boolean success, PeripheralGroup response)
            {
                if (success)
                {
                    SCKAirbnbListingKey key = new SCKAirbnbListingKey();
                    key.target_type = "group";
                    key.target_field = "id";
                    // The pairing key needs the id the server assigned, so pairing can only start
                    // inside this success branch.
                    key.target_value = String.valueOf(response.id);
                    SCKAirbnb.pairListingCallback(AirbnbListFragment.this.selectedListing, key, new ResponseCallback()
                    {
                        public void onListingPaired(boolean success, SCKAirbnbListing response)
                        {
                            if (success)
                            {
                                // listing has been updated
                                SCKAirbnb.getListingsCallback(new ResponseCallback()
                                {
                                    public void onListingsLoaded(boolean success, SCKAirbnbListings response)
                                    {
                                        // A failed reload still dismisses the dialog and redraws
                                        // with the old listings; the reservations are not
                                        // refreshed here.
                                        if (success)
                                        {
                                            AirbnbListFragment.this.listings.clear();
                                            AirbnbListFragment.this.listings.addAll(response.list);
                                        }

                                        progressDialog.dismiss();
                                        updateAdapter();
                                    }

                                    @Override
                                    public void requestCallback(boolean success, Object response)
                                    {
                                        onListingsLoaded(success, (SCKAirbnbListings) response);
                                    }
                                });
                            }
                            else
                            {
                                progressDialog.dismiss();
                                AlertUtils.sendServerResponseAlert(response, getString(R.string.airbnb), getActivity()); // informs of any error sent by the server
                            }
                        }

                        @Override
                        public void requestCallback(boolean success, Object response)
                        {
                            onListingPaired(success, (SCKAirbnbListing) response);
                        }
                    });
                }
                else
                {
                    progressDialog.dismiss();
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.airbnb), getActivity()); // informs of any error sent by the server
                }
            }

            @Override
            public void requestCallback(boolean success, Object response)
            {
                onGroupCreated(success, (PeripheralGroup) response);
            }
        });
    }


    private void updateGroupForListing()
    {
        LogHelperApp.i(TAG, "updatePeripheralGroupIfNeeded");

        // Reads solmeria_listing.peripheralGroup() with no null check, so this path requires the
        // listing to already have a group behind it.
        PeripheralGroup oldGroup = AirbnbListFragment.this.selectedListing.solmeria_listing.peripheralGroup();

        boolean needsToUpdate = false;
        // An update is needed when the sizes differ or when any current peripheral's btcode is
        // missing from the selection. Example: group {A, B} with selection [A, C] has equal sizes,
        // but B is missing, so it updates. Selection [B, A] matches, so the method returns with no
        // dialog and no request.
        if (oldGroup.peripherals.size() != selectedBtcodes.size()) {
            needsToUpdate = true;
        }
        if (!needsToUpdate) {
            for (Peripheral p : oldGroup.peripherals) {
                if (!selectedBtcodes.contains(p.btcode)) {
                    needsToUpdate = true;
                    break;
                }
            }
        }

        if (!needsToUpdate) {
            return;
        }

        final ProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.binding_listing_keys_together));
        progressDialog.show();

        PeripheralGroupUpdateParams params = new PeripheralGroupUpdateParams();
        // The group keeps its existing name; only the btcodes are replaced.
        params.name = oldGroup.name;
        params.preloaded_pins = 5;
        params.btcodes = selectedBtcodes;

        PeripheralGroup.updatePeripheralGroupCallback(String.valueOf(oldGroup.id), params, new ResponseCallback()
        {
            public void onGroupUpdated(boolean success, PeripheralGroup response)
            {
                if (success)
                {
                    SCKAirbnbListingKey key = new SCKAirbnbListingKey();
                    key.target_type = "group";
                    key.target_field = "id";
                    // Pairing uses the id from the update response, then listings are reloaded as
                    // in createGroupForListing, with the same dismiss-on-first-failure handling.
                    key.target_value = String.valueOf(response.id);
                    SCKAirbnb.pairListingCallback(AirbnbListFragment.this.selectedListing, key, new ResponseCallback()
                    {
                        public void onListingPaired(boolean success, SCKAirbnbListing response)
                        {
                            if (success)
                            {
                                // listing has been updated
                                SCKAirbnb.getListingsCallback(new ResponseCallback()
                                {
                                    public void onListingsLoaded(boolean success, SCKAirbnbListings response)
                                    {
                                        if (success)
                                        {
                                            AirbnbListFragment.this.listings.clear();
                                            AirbnbListFragment.this.listings.addAll(response.list);
                                        }

                                        progressDialog.dismiss();
                                        updateAdapter();
                                    }

                                    @Override
                                    public void requestCallback(boolean success, Object response)
                                    {
                                        onListingsLoaded(success, (SCKAirbnbListings) response);
                                    }
                                });
                            }
                            else
                            {
                                progressDialog.dismiss();
                                AlertUtils.sendServerResponseAlert(response, getString(R.string.airbnb), getActivity()); // informs of any error sent by the server
                            }
                        }

                        @Override
                        public void requestCallback(boolean success, Object response)
                        {
                            onListingPaired(success, (SCKAirbnbListing) response);
                        }
                    });
                }
                else
                {
                    progressDialog.dismiss();
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.airbnb), getActivity()); // informs of any error sent by the server
                }
            }

            @Override
            public void requestCallback(boolean success, Object response)
            {
                onGroupUpdated(success, (PeripheralGroup) response);
            }
        });


    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_airbnb_list, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Each new view resets the flag, so returning to a recreated view picks the default tab
        // again.
        firstLoad = true;
        return view;
    }


    @Override
    public void onDestroyView()
    {
        unbinder.unbind();
        super.onDestroyView();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The cache is reused only when authorized and at least one listing is loaded; an account
        // with zero listings re-authenticates on every resume.
        if (authorization != null && listings.size() > 0)
        {
            setActionbar(getString(R.string.airbnb), R.drawable.menu_black, -1, this);
            updateAdapter();
        }
        else
        {
            setActionbar("", R.drawable.menu_black, -1, this);
            authenticate(firstLoad); // We want to choose the default tab only once
            // The flag was passed by value to the asynchronous call, so clearing it here does not
            // affect the pending request.
            firstLoad = false;
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }


    @Override
    public void reloadData()
    {
        reloadData(true); // We want to choose the default tab
    }


    public void authenticate(final boolean selectDefaultTab)
    {
        // The spinners are shown only when no listings are cached. The views are null-checked
        // because this can run when no view is bound.
        if (listings.size() == 0)
        {
            if (refreshLayout != null)
                refreshLayout.setRefreshing(true);
            if (loadingProgressbar != null)
                loadingProgressbar.setVisibility(View.VISIBLE);
        }

        SCKAirbnb.getAuthorizationCallback(new ResponseCallback()
        {
            public void onAuthorized(boolean success, ResponseObject response)
            {
                // Success stores the authorization, shows the titled action bar and loads the
                // data. Failure hides the progress bar and switches to the connect screen.
                if (success)
                {
                    authorization = response;
                    setActionbar(getString(R.string.airbnb), R.drawable.menu_black, -1, AirbnbListFragment.this);
                    reloadData(selectDefaultTab);
                }
                else
                {
                    if (loadingProgressbar != null)
                        loadingProgressbar.setVisibility(View.GONE);
                    openConnectFragment();
                }
            }

            @Override
            public void requestCallback(boolean success, Object response)
            {
                onAuthorized(success, (ResponseObject) response);
            }
        });
    }


    public void reloadData(final boolean selectDefaultTab)
    {
        // Listings are requested only after the reservations load succeeds. If that load fails, no
        // listings request is made, the spinners are reset and the server error is shown.
        SCKAirbnb.getReservationsCallback(new ResponseCallback()
        {
            public void onReservationsLoaded(boolean success, SCKAirbnbReservations response)
            {
                if (success)
                {
                    AirbnbListFragment.this.reservations.clear();
                    // Reservations are replaced before the listings request, so a failed listings
                    // load leaves the new reservations next to the old listings.
                    AirbnbListFragment.this.reservations.addAll(response.list);
                    SCKAirbnb.getListingsCallback(new ResponseCallback()
                    {
                        public void onListingsLoaded(boolean success, SCKAirbnbListings response)
                        {
                            // Both spinners are reset whether the listings load succeeds or fails.
                            if (loadingProgressbar != null)
                                loadingProgressbar.setVisibility(View.GONE);
                            if (refreshLayout != null)
                                refreshLayout.setRefreshing(false);

                            if (success)
                            {
                                AirbnbListFragment.this.listings.clear();
                                AirbnbListFragment.this.listings.addAll(response.list);
                            }

                            // The default tab is chosen from the listings as they stand after this
                            // response, which are the old ones if the load failed.
                            if (selectDefaultTab)
                                chooseDefaultTab();
                            updateAdapter();
                        }

                        @Override
                        public void requestCallback(boolean success, Object response)
                        {
                            onListingsLoaded(success, (SCKAirbnbListings) response);
                        }
                    });
                }
                else
                {
                    if (loadingProgressbar != null)
                        loadingProgressbar.setVisibility(View.GONE);
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    // getString throws IllegalStateException once the fragment is detached, and
                    // the alert needs a host activity, hence the isAdded check.
                    if (isAdded())
                        AlertUtils.sendServerResponseAlert(response, getString(R.string.airbnb), getActivity()); // informs of any error sent by the server
                }
            }

            @Override
            public void requestCallback(boolean success, Object response)
            {
                onReservationsLoaded(success, (SCKAirbnbReservations) response);
            }
        });
    }

}
