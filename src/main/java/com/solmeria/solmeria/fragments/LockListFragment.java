/*
 * Shows the user's locks and lock groups in a swipeable list, filtered by one privilege category
 * chosen with four filter buttons, with a search field as list header, pull-to-refresh and live
 * proximity badges. onResume rebuilds the list through updateFilterButtons and reloadUI, registers
 * a broadcast receiver for facade and data notifications, and starts the Bluetooth scanner when
 * proximity is enabled; onPause unregisters the receiver and may stop the scanner. The current
 * filter lives in the shared applicationController.filterType, and searchResults, when non-null,
 * replaces the facade's peripheral list as the source of rows. Scanner callbacks redraw only the
 * proximity views of visible rows, and are dropped while a row swipe is open.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.adapters.LockListAdapter;
import com.solmeria.solmeria.adapters.models.LockListItem;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.carousel.LockCarouselFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupDetailFragment;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupSelectPeripheralsFragment;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the scanner's listener in onResume, but only when proximity is enabled in
 * the app settings.
 */
public class LockListFragment extends ActionbarFragment implements SCKBluetoothScannerManager.BluetoothScannerListener {

    private static final String TAG = "LockListFragment";

    private FontTextView noPeripheralsTextView;
    private ImageView noConnectionImageView;
    private RelativeLayout loadingLayout;
    private CustomSwipeToRefresh refreshLayout;

    private LockListAdapter adapter;
    private ArrayList<LockListItem> items = new ArrayList<LockListItem>();
    private SwipeListView listView;

    /**
     * Adapter index of the row being swiped, that is the swipe list position minus one for the
     * search header; onClosed compares against it to end the swipe.
     */
    private int swipedPosition;
    /**
     * True from onStartOpen until the same row is reported closed; while set, every scanner
     * callback returns without touching any row.
     */
    private boolean swipeInProgress = false;
    /**
     * Inflated once and kept across view recreations, so onCreateView can hand back the same tree
     * with its listeners already attached.
     */
    private View rootView;

    /**
     * Peripheral count for the current filter tag, stored by reloadData when it sees a different
     * count; an equal count makes reloadData look for per-lock status changes instead.
     */
    private int peripheralCount = 0;

    private FontButton guestsButton;
    private FontButton ownersButton;
    private FontButton adminsButton;
    private FontButton installersButton;
    private AppSettings settings;

    private FontEditText   searchEditText;
    /**
     * Non-null only between a successful search and clearSearch; while set, reloadUI lists these
     * peripherals and leaves out the group and pending-installation sections.
     */
    private Peripherals    searchResults;
    /**
     * Assigned in onViewCreated; onProximityChanged dereferences it, so scanner callbacks rely on
     * the view having been created.
     */
    private MainActivity   mainActivity;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Prepara il layout del fragment necessario
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A View can have only one parent, so the cached tree is detached from its previous
        // container before being returned; attaching it again while still parented would throw
        // IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lock_list, container, false);

            this.loadingLayout = rootView.findViewById(R.id.loadingRelativeLayout);
            this.noPeripheralsTextView = rootView.findViewById(R.id.noPeripheralsTextView);
            this.noConnectionImageView = rootView.findViewById(R.id.noConnectionImageView);

            LinearLayout filterButtons = rootView.findViewById(R.id.lockFilterButtons);
            filterButtons.setBackgroundColor(getResources().getColor(R.color.gray));

            listView = rootView.findViewById(R.id.locksListView);

            // associate search text field
            FrameLayout searchViewContainer = (FrameLayout) inflater.inflate(R.layout.component_search_view,
                    listView, false);
            searchEditText = searchViewContainer.findViewById(R.id.searchEditText);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's Done action starts a search; returning false keeps the
                    // editor's default handling of that action.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                        searchPeripherals();
                    return false;
                }
            });
            Button searchClearButton = searchViewContainer.findViewById(R.id.searchTextClearBtn);
            searchClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSearch();
                }
            });
            // Adding the search field as a header shifts every list position one past its adapter
            // index, which is why the swipe and proximity code subtract or add 1.
            listView.addHeaderView(searchViewContainer);

            this.guestsButton = rootView.findViewById(R.id.lockFilterGuests);
            this.guestsButton.setTag(GroupTags.Guest);
            this.guestsButton.setOnTouchListener(filterTouchListener);
            this.guestsButton.setOnClickListener(filterClickListener);

            this.ownersButton = rootView.findViewById(R.id.lockFilterOwners);
            this.ownersButton.setTag(GroupTags.Owner);
            this.ownersButton.setOnClickListener(filterClickListener);
            this.ownersButton.setOnTouchListener(filterTouchListener);

            this.adminsButton = rootView.findViewById(R.id.lockFilterAdmins);
            this.adminsButton.setTag(GroupTags.Administrator);
            this.adminsButton.setOnClickListener(filterClickListener);
            this.adminsButton.setOnTouchListener(filterTouchListener);

            this.installersButton = rootView.findViewById(R.id.lockFilterInstallers);
            this.installersButton.setTag(GroupTags.Installer);
            this.installersButton.setOnClickListener(filterClickListener);
            this.installersButton.setOnTouchListener(filterTouchListener);

            final ImageView changeModeImageView = rootView.findViewById(R.id.changeModeImageView);

            // The mode carousel button is made visible and clickable here only when BLE is
            // supported or the app runs on an emulator.
            if (BleUtils.isBleSupported() || CommonUtilities.isDeviceEmulated()) {
                changeModeImageView.setOnClickListener(view -> openModeCarousel());
                changeModeImageView.setVisibility(View.VISIBLE);
            }

            refreshLayout = rootView.findViewById(R.id.locksListRefreshLayout);
            refreshLayout.setColorSchemeResources(R.color.violet);
            refreshLayout.setOnRefreshListener(this::refreshData);
        }

        return rootView;
    }

    /**
     * Consumes presses on the filter button that is already selected
     */
    private View.OnTouchListener filterTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN can be consumed; every other action returns false so the button
            // handles it normally.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // allow click event to pass through only if different tag from current controller [only on press]
                return applicationController.filterType.equals(view.getTag());
            }
            return false;
        }
    };

    /**
     * Applies the filter of the clicked button
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in onCreateView is a GroupTags value, so the shared filter becomes that
            // button's category before the buttons and rows are rebuilt.
            applicationController.filterType = (GroupTags) view.getTag();
            updateFilterButtons();
            reloadUI();
            // Closing opened rows is posted to the main thread's queue, so it runs after this
            // click handler and the rebuild in reloadUI have returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listView.closeOpenedItems();
                }
            });
        }
    };

    /**
     * Handle fragement lifecycle
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Bluetooth scanner callbacks
     */
    @Override
    public void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral peripheral) {
        // Scanner updates are dropped while a swipe is in progress; otherwise only the row for
        // this btcode is redrawn.
        if (swipeInProgress) {
            return;
        } else {
            refreshPeripheral(peripheral.getBtcode());
        }
    }

    @Override
    public void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
        if (swipeInProgress) {
            return;
        } else {
            // Each lost peripheral redraws its own row, so its proximity view reflects that it is
            // no longer seen.
            for (PPLDiscoveredPeripheral peripheral : peripherals) {
                refreshPeripheral(peripheral.getBtcode());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (actionbarBottomLine != null) {
            actionbarBottomLine.setVisibility(View.VISIBLE);
        }

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        activity.unregisterReceiver(statusReceiver);

        // onResume always sets this flag and openModeCarousel clears it, so scanning keeps running
        // when the carousel replaces this list and stops on any other pause.
        if (shouldStopBeaconScanner)
            SCKBluetoothScannerManager.getInstance().stopScan();
    }

    /**
     * Handle proximity changing on the lock
     */
    @Override
    public void onProximityChanged(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
        // Proximity updates are applied only while MainActivity reports this fragment as its
        // current one.
        if (! (mainActivity.getCurrFragment() instanceof LockListFragment)) {
            // fragment not active, returning...
            return;
        }

        if (swipeInProgress) {
            return;
        } else {
            for (PPLDiscoveredPeripheral peripheral : peripherals) {
                refreshPeripheral(peripheral.getBtcode());
            }
        }
    }

    /**
     * Manage activity lifecycle
     */
    @Override
    public void onResume() {
        super.onResume();

        // Settings are re-read on every resume; startInstaller later checks the proximity option
        // from this same field.
        settings = SettingsUtilities.getInstance().getAppSettings();

        String apiDomain = sckFacade.getApiDomain();
        // The localized list title is shown when the facade's API domain equals the built-in
        // default domain; any other domain is shown verbatim as the title.
        String actionbarTitle = apiDomain.equals("https://api.vendor.example") ?
                getString(R.string.title_lock_list) : apiDomain;

        setActionbar(actionbarTitle, R.drawable.menu_black, R.drawable.plus_black, this);

        if (actionbarBottomLine != null) {
            actionbarBottomLine.setVisibility(View.GONE);
        }

        hideTooltip(false);

        // Without proximity the scanner is neither given this listener nor started, so no
        // proximity badges update.
        if (settings.isUseProximity()) {
            SCKBluetoothScannerManager.getInstance().setBluetoothScannerListener(this);
            SCKBluetoothScannerManager.getInstance().startScan(true);
        }

        // updateFilterButtons runs before reloadUI so that a null filter receives its default
        // category before rows are filtered by it.
        this.listView.closeOpenedItems();
        updateFilterButtons();
        reloadUI();

        shouldStopBeaconScanner = true;
        applicationController.skipOverPanelOnPopFragment = false;
        // Peripheral updates and finished data fetches make statusReceiver rebuild the rows;
        // privilege changes also reset the filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kFacadePeripheralUpdatedNotification");
        intentFilter.addAction("kFacadePrivilegesChangedNotification");
        intentFilter.addAction("kGetDataFinished");
        activity.registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        // The right actionbar button starts the installer to add a lock.
        startInstaller();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Screen width is measured once here and captured by the swipe listener, which needs it to
        // compute the open offset.
        Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // Marking this fragment as current lets onProximityChanged accept scanner updates.
        mainActivity = getMainActivity();
        mainActivity.setCurrFragment(this);

        // The adapter works on the shared items list; reloadUI clears and refills it through the
        // adapter.
        this.adapter = new LockListAdapter(this, mainActivity, items);
        listView.setAdapter(this.adapter);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                // Only the close of the row that started the swipe ends it; position - 1 converts
                // the list position to the adapter index kept in swipedPosition.
                if (position - 1 == swipedPosition)
                    swipeInProgress = false;
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // swipe start handler
                final int safePosition = position - 1;
                // The flag is set before the null checks, so even an early return below leaves the
                // swipe marked until that row closes.
                swipeInProgress = true;
                swipedPosition = safePosition;

                if (listView == null) {
                    LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: swipeListView is NULL");
                    return;
                } else if (adapter == null) {
                    LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: lockListAdapter is NULL");
                    return;
                } else if (adapter.buttonsCount.size() == 0) {
                    LogHelperApp.w(TAG, "button count size is 0");
                    return;
                }

                // Any other opened row is closed first, so at most one row is open at a time.
                listView.closeOpenedItems();

                // Example: a 1080-pixel-wide screen, a 150-pixel row height and 3 buttons for this
                // row give 1080 - 450 = 630, so the front view slides left by 450 pixels, one
                // row-height square per button; buttonsCount is indexed by adapter position, hence
                // safePosition.
                final float computedLeftOffset = outMetrics.widthPixels -
                        (activity.getResources().getDimension(R.dimen.row_lock_height) *
                                adapter.buttonsCount.get(safePosition));

                listView.setOffsetLeft(computedLeftOffset);
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // The position is passed on unchanged because selectItemAtIndex reads it through
                // listView.getItemAtPosition, which counts the header row.
                selectItemAtIndex(position);
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });
    }

    @Override
    public void reloadData() {
        // Guards run in order: a detached fragment does nothing, while search mode or an empty
        // adapter only rebuilds the rows without the change detection below.
        if (! isAdded()) {
            LogHelperApp.e(TAG, "fragment " + TAG + " not attached to activity any more");
            return;
        } else if (this.searchResults != null) {
            reloadUI();
            return;
        } else if (adapter.getCount() <= 0) {
            reloadUI();
            return;
        }

        GroupTags groupTag = this.applicationController.filterType;

        if (groupTag == null) {
            return;
        }

        List<Peripheral> peripherals = this.sckFacade.getPeripheralsOfType(groupTag);

        // With an unchanged count, the rows are rebuilt with refreshed buttons only if some lock's
        // discovered or idle flag differs between the facade and the Bluetooth layer.
        if (peripheralCount == peripherals.size()) {
            boolean changed = false;
            for (Peripheral remote: peripherals) {
                // The local model is looked up by btcode; null means the Bluetooth layer has no
                // model for this lock, so it is skipped.
                SolmeriaPeripheral local = CommonUtilities.getLockBTModel(remote.btcode, this.activity);

                if (local == null) {
                    continue;
                } else if ((remote.isDiscovered() == local.isDiscovered()) &&
                        (remote.isIdle() == local.isIdle())) {
                    continue;
                }

                remote.setDiscovered(local.isDiscovered());
                remote.setIdle(local.isIdle());
                changed = true;
                // Only the first lock whose flags differ is copied per call; any further
                // mismatches are picked up by later calls.
                break;
            }

            // Nothing differs, so the rows are rebuilt but the filter buttons are not updated.
            if (! changed) {
                reloadUI();
                return;
            }
        } else {
            // A different count can make categories appear or vanish, so the new count is stored
            // and the filter buttons are refreshed below.
            peripheralCount = peripherals.size();
        }

        updateFilterButtons();
        reloadUI();
    }

    /**
     * Reload and update UI elements
     */
    public void reloadUI() {
        // A missing or finishing activity, or a detached fragment, leaves the views untouched.
        if (this.activity == null || this.activity.isFinishing()) {
            LogHelperApp.e(TAG, "requested reloadUI but activity is finishing. skipping...");
            return;
        } else if (! isAdded()) {
            return;
        }

        boolean showSearchResults = this.searchResults != null;
        List<Peripheral> completedInstallations = null;
        List<Peripheral> peripherals =
                showSearchResults ? this.searchResults.list : sckFacade.getPeripherals();

        // Outside search mode an empty facade list shows one of three empty states: no-connection
        // image when offline, loading layout while getDataSemaphore is set, no-peripherals text
        // otherwise.
        if (! showSearchResults && peripherals.size() == 0) {
            this.listView.setVisibility(View.GONE);

            if (! ConnectivityUtils.connectionIsOn(this.activity)) {
                this.loadingLayout.setVisibility(View.GONE);
                this.noPeripheralsTextView.setVisibility(View.GONE);
                this.noConnectionImageView.setVisibility(View.VISIBLE);
            } else {
                if (this.applicationController.getDataSemaphore) {
                    this.loadingLayout.setVisibility(View.VISIBLE);
                    this.noPeripheralsTextView.setVisibility(View.GONE);
                } else {
                    this.loadingLayout.setVisibility(View.GONE);
                    this.noPeripheralsTextView.setVisibility(View.VISIBLE);
                }
                this.noConnectionImageView.setVisibility(View.GONE);
            }
        } else {
            this.loadingLayout.setVisibility(View.GONE);
            this.noPeripheralsTextView.setVisibility(View.GONE);
            this.noConnectionImageView.setVisibility(View.GONE);
            this.loadingLayout.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);

            // Buttons and the add-group icon are refreshed on every non-empty rebuild, since the
            // peripheral set may have changed.
            updateFilterButtons();
            updateAddButton();

            // load peripheral into list
            adapter.clear();

            // if filter type is owner, administrator or superadmin try to add groups if any
            // skip if we are showing search results or groups list is empty
            if ((GroupTags.Owner == this.applicationController.filterType ||
                    GroupTags.Administrator == this.applicationController.filterType
                    || GroupTags.SuperAdmin == this.applicationController.filterType) &&
                    ! showSearchResults && this.sckFacade.getPeripheralGroups().size() > 0) {
                // Groups appear only for the Owner, Administrator and SuperAdmin filters outside
                // search mode; deleted groups and groups with guest privilege are left out.
                ArrayList<PeripheralGroup> filteredGroups = new ArrayList<>();

                for (PeripheralGroup group : this.sckFacade.getPeripheralGroups()) {
                    // Tags are reloaded first so the guest-privilege check below reads current
                    // values.
                    group.reloadGroupTags();

                    if (group.isDeleted() || group.isPrivilegeGuest()) {
                        continue;
                    }

                    filteredGroups.add(group);
                }

                // Groups are ordered by name without regard to case.
                Collections.sort(filteredGroups, new Comparator<PeripheralGroup>() {
                    // sort peripheral groups by name
                    public int compareNames(PeripheralGroup lhs, PeripheralGroup rhs) {
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }

                    @Override
                    public int compare(PeripheralGroup lhs, PeripheralGroup rhs) {
                        return compareNames(lhs, rhs);
                    }
                });

                // Resulting order: a groups header, the groups, then a lock-list header above the
                // lock rows added after this block.
                adapter.addItem(new LockListItem(getString(R.string.peripheral_groups)));

                for (PeripheralGroup group : filteredGroups) {
                    adapter.addItem(new LockListItem(group));
                }

                adapter.addItem(new LockListItem(getString(R.string.title_lock_list)));
            }

            // With the Installer filter, pending installations get their own section followed by
            // completed ones, unless search results are shown or nothing is pending, in which case
            // the plain filtered list below is used.
            if (GroupTags.Installer == this.applicationController.filterType) {
                // add pending installations only if we're not looking at search results
                List<Peripheral> pendingInstallations = getPendingInstallations();

                if (! showSearchResults && pendingInstallations.size() > 0) {
                    adapter.addItem(new LockListItem(getString(R.string.pending_installations)));
                    for (Peripheral peripheral : pendingInstallations) {
                        adapter.addItem(new LockListItem(peripheral));
                    }

                    // setup lock list items for the remaining installed peripherals (if any)
                    completedInstallations = new ArrayList<>(this.sckFacade.getPeripherals());
                    // Removal relies on Peripheral equality, so a lock counts as completed when no
                    // equal instance is in the pending list.
                    completedInstallations.removeAll(pendingInstallations);

                    if (completedInstallations.size() > 0) {
                        boolean completedHeaderAdded = false;
                        Collections.sort(completedInstallations, new ActivationTimeComparator());
                        for (Peripheral peripheral : completedInstallations) {
                            // only add installer peripherals. proceed to next item without refreshing
                            // adapter
                            if (! peripheral.isPrivilegeInstaller())
                                continue;

                            // The completed header is added lazily, so no empty header appears
                            // when no completed lock carries installer privilege.
                            if (! completedHeaderAdded) {
                                adapter.addItem(new LockListItem(getString(R.string.completed_installations)));
                                completedHeaderAdded = true;
                            }
                            adapter.addItem(new LockListItem(peripheral));
                        }
                    }

                    this.listView.closeOpenedItems();
                    adapter.notifyDataSetChanged();
                    // Returning here keeps the plain filtered list below from being appended under
                    // the installer sections.
                    return;
                }
            }

            // setup lock list items for all peripherals matching the requested filtering tag
            List<Peripheral> filtered = this.sckFacade.getPeripheralsOfType(peripherals,
                    this.applicationController.filterType);
            // The rows come from the chosen source, search results or facade list, filtered by the
            // current tag and sorted by Peripheral's natural ordering.
            Collections.sort(filtered);

            for (Peripheral peripheral : filtered) {
                adapter.addItem(new LockListItem(peripheral));
            }

            this.listView.closeOpenedItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the group, the installer or the lock detail for the item at the given position
     */
    public void selectItemAtIndex(int position) {
        LogHelperApp.i(TAG, "selectItemAtIndex: " + position);
        // getItemAtPosition takes list positions that include the search header, so this is the
        // raw position from the click.
        LockListItem listItem = (LockListItem) this.listView.getItemAtPosition(position);
        Peripheral peripheral =  listItem.peripheral;
        PeripheralGroup group = listItem.peripheralGroup;

        if (group != null) {
            openGroup(group);
        } else if (peripheral != null) {
            // The facade's copy is fetched by btcode so the detail or installer sees the latest
            // state rather than the row's copy.
            Peripheral safe = this.sckFacade.getPeripheralWithBtcode(peripheral.btcode);
            LogHelperApp.i(TAG, "selected peripheral: " + safe);
            // This pending check uses only installer privilege and absence of an admin, not the
            // status threshold used by getPendingInstallations.
            boolean isPendinginstallation = safe.isPrivilegeInstaller() && ! safe.hasAdmin();

            if (! isPendinginstallation) {
                LockDetailFragment fragment = new LockDetailFragment();
                fragment.setUiPeripheral(safe);
                Bundle arguments = new Bundle();
                arguments.putBoolean("changeActionbar", true);
                arguments.putString("EXTRA_BTCODE", safe.btcode);
                fragment.setArguments(arguments);
                fragment.currMode = LockDetailFragment.LockDetailMode.Lock;
                fragment.presentedFromCarousel = false;
                // The detail fragment refreshes its data before it replaces this one.
                fragment.refreshData();
                this.listView.closeOpenedItems();
                this.replaceFragment(fragment);
            } else {
                LogHelperApp.d(TAG, "peripheral activated!");

                // Without BLE support, tapping a pending installation does nothing.
                if (BleUtils.isBleSupported()) {
                    Intent intent = new Intent(this.activity, InstallerActivity.class);
                    intent.putExtra("codeVerified", true);
                    intent.putExtra("EXTRA_BTCODE", safe.btcode);
                    // The request code is the enum's ordinal, which the activity result handling
                    // must match.
                    this.startActivityForResult(intent, RequestCode.Installer.ordinal());
                }
            }
        }
    }

    // -------------------------- Lock groups ---------------------
    /**
     * Opens the specified peripheral group
     */
    private void openGroup(PeripheralGroup group) {
        ActionbarFragment fragment;

        // An empty group opens its detail screen; a group with locks opens the privileges screen
        // in UpdatePermissions mode as group navigation.
        if (group.peripherals.size() == 0) {
            fragment = LockGroupDetailFragment.newInstance(group);
        } else {
            SentPrivilegesFragment sentPrivilegesFragment = SentPrivilegesFragment.newInstance(group);
            sentPrivilegesFragment.currMode = SentPrivilegesFragment.LockUserMode.UpdatePermissions;
            sentPrivilegesFragment.isLockGroupNavigation = true;
            fragment = sentPrivilegesFragment;
        }

        replaceFragment(fragment);
    }

    /**
     * Update only proximity or connectivity at peripheral position
     */
    private void refreshPeripheral(@NonNull String btcode) {
        // A negative position means the lock is not in the current rows, for example because the
        // filter excludes it, and nothing is redrawn.
        final int rowPosition = adapter.getPositionOfPeripheral(btcode);

        if (rowPosition >= 0) {
            updateProximityAtPosition(rowPosition);
        }
    }

    /**
     * Update only the proximity views at position
     */
    private void updateProximityAtPosition(int rowPosition) {
        LogHelperApp.d(TAG, "updateItemAtPosition: " + rowPosition);
        int firstVis = listView.getFirstVisiblePosition();
        int lastVis = listView.getLastVisiblePosition();

        // Example: adapter row 4 is list position 5; with visible positions 3 to 9 it is shown,
        // and its child index is 5 - 3 = 2.
        if (rowPosition + 1 < firstVis || rowPosition + 1 > lastVis)
            return;

        // The header view sits before the first adapter row, so the list position is the adapter
        // row plus one, and the child index counts from the first visible position.
        int viewPosition = rowPosition + 1 - firstVis;
        View pointToChild = listView.getChildAt(viewPosition);
        adapter.updateProximityForViewAtPosition(rowPosition, pointToChild);
    }

    /**
     * Returns true if more than one peripheral with manager rights exists
     */
    private boolean hasMultipleManagers() {
        // Counts peripherals with super admin, admin or owner privilege; e.g. owner on one lock,
        // guest on a second and admin on a third reaches 2 at the third.
        int numberOfManagers = 0;

        for (Peripheral peripheral : this.sckFacade.getPeripherals()) {
            // count peripherals the user manages
            if (peripheral.isPrivilegeSuperAdmin() ||
                    peripheral.isPrivilegeAdmin() ||
                    peripheral.isPrivilegeOwner()) {
                numberOfManagers++;

                // The loop stops at the second match, since only "two or more" matters.
                if (numberOfManagers >= 2) {
                    return true;
                }
            }
        }

        return numberOfManagers >= 2;
    }

    /**
     * List of peripherals pending installations
     */
    public List<Peripheral> getPendingInstallations() {
        ArrayList<Peripheral> pendingInstallations = new ArrayList<>();

        for (Peripheral peripheral : this.sckFacade.getPeripherals()) {
            // installer peripherals not installed yet or without an admin are pending
            if (peripheral.isPrivilegeInstaller()) {
                // A lock is pending when its status is below installed or it has no admin; e.g. an
                // installed lock without admin is still pending, while an installed lock with an
                // admin is skipped.
                boolean installable = peripheral.status < PeripheralStatus.PeripheralStatusInstalled.getValue();

                if (! installable && peripheral.hasAdmin()) {
                    continue;
                }
                pendingInstallations.add(peripheral);
            }
        }

        // sort activation times
        Collections.sort(pendingInstallations, new ActivationTimeComparator());
        return pendingInstallations;
    }

    /**
     * Starts the installer to add a lock
     */
    private void startInstaller() {
        // With proximity off, installation is refused with an alert instead of opening the
        // installer.
        if (! this.settings.isUseProximity()) {
            AlertUtils.sendAlert(getString(R.string.install), getString(R.string.install_disabled),
                    this.activity);
            return;
        }

        Intent intent = new Intent(getContext(), InstallerActivity.class);
        intent.putExtra("PRESENTED_FROM_ADD_LOCK", true);
        // The request code distinguishes this add-lock launch from the pending-installation launch
        // in selectItemAtIndex.
        startActivityForResult(intent, RequestCode.LockCode.ordinal());
    }

    /**
     * Refresh list data
     */
    private void refreshData() {
        GetDataManager.getInstance().getDataCallback(activity, false, new IApplicationControllerListener() {
            @Override
            public void gotData(boolean fetchStarted, boolean success, ResponseObject response) {
                // The refresh spinner stops whatever the outcome; on failure the rows are left as
                // they were.
                refreshLayout.setRefreshing(false);
                if (success) {
                    // reloadUI rebuilds from the fetched data and reloadData then runs its count
                    // and status checks.
                    reloadUI();
                    reloadData();
                } else {
                    LogHelperApp.w(TAG, "cannot refresh peripherals");
                }
            }
        });
    }

    /**
     * Handle change mode button click event and show mode carousel
     */
    private void openModeCarousel() {
        // Clearing the flag keeps the scanner running in onPause while the carousel takes over.
        MainActivity.userChangedSelection = true;
        shouldStopBeaconScanner = false;
        // The carousel fragment already held by MainActivity is reused, and a new one is created
        // only when there is none.
        LockCarouselFragment carouselFragment = this.mainActivity.lockCarouselFragment;

        if (carouselFragment == null) {
            carouselFragment = new LockCarouselFragment();
        }

        FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        trans.replace(this.activity.getFrameToReplace(), carouselFragment, null);
        trans.commit();
    }

    // ------------------- Lock groups ---------------
    private void openSelectPeripherals() {
        this.replaceFragment(LockGroupSelectPeripheralsFragment.newInstance());
    }

    private void updateFilterType() {
        // Category flags are recomputed from the facade on every call; the admin flag also counts
        // SuperAdmin peripherals.
        hasInstallers = sckFacade.getPeripheralsOfType(GroupTags.Installer).size() > 0;
        hasGuests = sckFacade.getPeripheralsOfType(GroupTags.Guest).size() > 0;
        hasOwners = sckFacade.getPeripheralsOfType(GroupTags.Owner).size() > 0;
        hasAdmins = sckFacade.getPeripheralsOfType(GroupTags.Administrator).size() > 0 ||
                sckFacade.getPeripheralsOfType(GroupTags.SuperAdmin).size() > 0;

        // skip if filter type is already set
        if (applicationController.filterType == null) {
            // set default filter type
            if (hasOwners) {
                // Priority is Owner, then Guest, then Administrator, then Installer; e.g. a user
                // with only guest and installer locks gets Guest, and with no locks the filter
                // stays null.
                applicationController.filterType = GroupTags.Owner;
            } else if (hasGuests) {
                applicationController.filterType = GroupTags.Guest;
            } else if (hasAdmins) {
                applicationController.filterType = GroupTags.Administrator;
            }  else if (hasInstallers) {
                applicationController.filterType = GroupTags.Installer;
            }
        }
    }

    private void updateAddButton() {
        // determine whether we should show IV to add peripheral group
        final ImageView addPeriphGroup =
                rootView.findViewById(R.id.addPeripheralGroupImageView);
        // The add-group icon is shown only when two or more locks carry manager privilege;
        // otherwise it is hidden.
        boolean hasMultiple = hasMultipleManagers();
        int visibility;

        if (hasMultiple) {
            addPeriphGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelectPeripherals();
                }
            });
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        addPeriphGroup.setVisibility(visibility);
    }

    /**
     * Written by updateFilterType and read by updateFilterButtons, which passes each one to its
     * button.
     */
    private boolean hasGuests, hasOwners, hasAdmins, hasInstallers;

    /**
     * Update buttons for peripheral categories indicating filters on displayed data
     */
    private void updateFilterButtons() {
        if (! isAdded()) {
            return;
        }

        // Computes the category flags and, if needed, a default filter before the buttons are
        // styled.
        updateFilterType();

        // With no filter every button is styled unselected, each still reflecting whether its
        // category has locks.
        if (applicationController.filterType == null) {
            LogHelperApp.d(TAG, "filter peripheral list NULL");
            CommonUtilities.changeButtonStatus(getResources(), guestsButton, false, hasGuests, false, null);
            CommonUtilities.changeButtonStatus(getResources(), ownersButton, false, hasOwners, false, null);
            CommonUtilities.changeButtonStatus(getResources(), adminsButton, false, hasAdmins, false, null);
            CommonUtilities.changeButtonStatus(getResources(), installersButton, false, hasInstallers, false, null);
            return;
        }
        LogHelperApp.d(TAG, "filter peripheral list for type: " + applicationController.filterType.getValue());

        // The third argument is true only for the button matching the filter and the fourth says
        // whether that category has locks; a filter matching none of these cases, such as
        // SuperAdmin, leaves every button as it was.
        switch (applicationController.filterType) {
            case Owner: {
                CommonUtilities.changeButtonStatus(getResources(), guestsButton, false, hasGuests, false, null);
                CommonUtilities.changeButtonStatus(getResources(), ownersButton, true, hasOwners, false, null);
                CommonUtilities.changeButtonStatus(getResources(), adminsButton, false, hasAdmins, false, null);
                CommonUtilities.changeButtonStatus(getResources(), installersButton, false, hasInstallers, false, null);
                break;
            }
            case Administrator: {
                CommonUtilities.changeButtonStatus(getResources(), guestsButton, false, hasGuests, false, null);
                CommonUtilities.changeButtonStatus(getResources(), ownersButton, false, hasOwners, false, null);
                CommonUtilities.changeButtonStatus(getResources(), adminsButton, true, hasAdmins, false, null);
                CommonUtilities.changeButtonStatus(getResources(), installersButton, false, hasInstallers, false, null);
                break;
            }
            case Installer: {
                CommonUtilities.changeButtonStatus(getResources(), guestsButton, false, hasGuests, false, null);
                CommonUtilities.changeButtonStatus(getResources(), ownersButton, false, hasOwners, false, null);
                CommonUtilities.changeButtonStatus(getResources(), adminsButton, false, hasAdmins, false, null);
                CommonUtilities.changeButtonStatus(getResources(), installersButton, true, hasInstallers, false, null);
                break;
            }
            case Guest: {
                CommonUtilities.changeButtonStatus(getResources(), guestsButton, true, hasGuests, false, null);
                CommonUtilities.changeButtonStatus(getResources(), ownersButton, false, hasOwners, false, null);
                CommonUtilities.changeButtonStatus(getResources(), adminsButton, false, hasAdmins, false, null);
                CommonUtilities.changeButtonStatus(getResources(), installersButton, false, hasInstallers, false, null);
                break;
            }
        }
    }

    /**
     * Orders peripherals by activation time, a null time sorting before any set time; e.g. null,
     * then an earlier time, then a later one.
     */
    private class ActivationTimeComparator implements Comparator<Peripheral> {
        // sort peripheral activation times
        public int compareActivationTimes(Peripheral lhs, Peripheral rhs) {
            // Two null times compare equal, so their relative order is kept by the stable sort.
            if (lhs.activation_time == null) {
                return rhs.activation_time == null ? 0 : -1;
            } else if (rhs.activation_time == null) {
                return 1;
            } else {
                return lhs.activation_time.compareTo(rhs.activation_time);
            }
        }

        @Override
        public int compare(Peripheral lhs, Peripheral rhs) {
            return compareActivationTimes(lhs, rhs);
        }
    }

    /**
     * Active between onResume and onPause, where it is registered and unregistered.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelperApp.d(TAG, "LockUsersFragment received broadcast " + intent.getAction());
            String action = intent.getAction();
            if (("kFacadePeripheralUpdatedNotification".equals(action)) ||
                    "kGetDataFinished".equals(action)) {
                // force reload of peripheral connection status
                reloadUI();
            } else if ("kFacadePrivilegesChangedNotification".equals(action)) {
                // Clearing the filter lets updateFilterType pick a default from the new privileges
                // before the rows are rebuilt.
                applicationController.filterType = null; // reset filter to default
                updateFilterButtons();
                reloadUI();
            }
        }
    };

    /**
     * Searches on the server within the current filter category and shows the results in place of
     * the facade list.
     */
    private void searchPeripherals() {
        String keyword = searchEditText.getText().toString();
        // An empty keyword does nothing, so any earlier search results stay shown.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        String groupTag = applicationController.filterType.getValue();
        final ProgressDialog progressDialog = CustomProgressDialog.init(this.activity, this.activity.getString(R.string.searching));
        progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("keyword", keyword);
        // The tag is sent wrapped in brackets; a filter value X becomes "[X]".
        map.put("group_tags", "[" + groupTag + "]");
        this.sckFacade.gsonCallback("/peripherals/details", Request.Method.GET, map, Peripherals.class,
                new ResponseCallback() {
                    public void onPeripheralsReceived(boolean success, Peripherals response) {
                        // The progress dialog is dismissed on success and on failure alike.
                        AlertUtils.dismissDialog(progressDialog);
                        if (success) {
                            // With searchResults set, reloadData goes straight to reloadUI, which
                            // lists the results filtered by the current tag.
                            searchResults = response;
                            reloadData();
                        } else {
                           AlertUtils.sendServerResponseAlert(response, getString(R.string.search), activity, null);
                        }
                    }

                    @Override
                    public void requestCallback(boolean success, Object response) {
                        // The generic callback casts its response to Peripherals before handling
                        // it.
                        onPeripheralsReceived(success, (Peripherals) response);
                    }
                });
    }

    // clear search results and selection
    private void clearSearch() {
        // Hides the keyboard and leaves search mode before rebuilding the list.
        CommonUtilities.hideKeyBoard(activity);
        searchResults = null;
        searchEditText.getText().clear();
        searchEditText.clearFocus();
        // With searchResults null, reloadData runs its full change detection over the facade's
        // peripherals again.
        reloadData();
    }

}
