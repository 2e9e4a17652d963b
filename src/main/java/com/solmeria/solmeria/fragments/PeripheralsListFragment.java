/*
 * Lists nearby Bluetooth peripherals in two sections, not active and active, and starts
 * installation or identification when a row is tapped. Section membership comes from server
 * Peripheral records cached in the adapter's peripheralCache by btcode. Peripherals not yet cached
 * are fetched through sckFacade and added once the answer arrives. The scanner manager reports
 * discoveries, losses and RSSI changes only while scanning runs between onResume and onPause, and
 * each callback edits the adapter rows. Pull-to-refresh clears the cache and rebuilds the list
 * through reloadData.
 */
package com.solmeria.solmeria.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.OnItemActivatedListener;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.adapters.PeripheralItemKeyProvider;
import com.solmeria.solmeria.adapters.PeripheralsAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.installer.InstallerStepsFragment;
import com.solmeria.solmeria.managers.InstallationManager;
import com.solmeria.solmeria.models.PeripheralItem;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PeripheralsListFragment extends ActionbarFragment implements SCKBluetoothScannerManager.BluetoothScannerListener {

    private static final String TAG = "PeripheralsListFragment";

    private RecyclerView recyclerView;
    private CustomSwipeToRefresh swipeRefreshLayout;
    private PeripheralsAdapter adapter;

    private LinearLayoutManager layoutManager;

    private SCKBluetoothScannerManager scannerManager;
    private PPLCentralManager centralManager;

    /**
     * The cache belongs to the adapter, so it is shared with it and starts over whenever
     * onViewCreated builds a new adapter.
     */
    private Map<String, Peripheral> getPeripheralCache() {
        return adapter.peripheralCache;
    }

    private void updateRssi(@NonNull PPLDiscoveredPeripheral peripheral) {

        // A negative position means the btcode has no row, so RSSI updates for unlisted
        // peripherals are dropped.
        int position = adapter.getItemPosition(peripheral.btcode);
        if (position >= 0) {
            PeripheralsListFragment.this.adapter.rssiItemChanged(position, peripheral);
        }
    }

    @Override
    public void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral peripheral) {

        handleDiscoveredPeripheral (peripheral);

    }

    private void addPeripheralItem (Peripheral activePeripheral, PPLDiscoveredPeripheral peripheral) {

        // Nothing is added without a cached record that has a status. isPeripheralActive reads the
        // cache again, so the record must already be stored under the same btcode.
        if ((activePeripheral == null) || (activePeripheral.status == null))
            return;

        Boolean active = isPeripheralActive(peripheral);
        if (active == null)
            return;

        if (!active) {

            // Not-active rows are added with 0 as the first argument and active rows with 1.
            adapter.addItem(0, new PeripheralItem(peripheral.btcode, false, peripheral.getRssiAverage()), true);
        }
        else {
            // active
            adapter.addItem(1, new PeripheralItem(peripheral.btcode, true, peripheral.getRssiAverage()),
                    true);
        }
    }

    private void handleDiscoveredPeripheral(@NonNull final PPLDiscoveredPeripheral peripheral) {

        // A cached record is used at once; otherwise the server is asked, and the row appears only
        // when the callback arrives.
        Peripheral activePeripheral = getPeripheralCache().get(peripheral.btcode);

        if (activePeripheral != null) {

            addPeripheralItem (activePeripheral, peripheral);
        }
        else {

            sckFacade.getPeripheralCallback(peripheral.btcode, false, new ResponseCallback() {
                @Override
                public void requestCallback(boolean isSuccess, Object response) {

                    handlePeripheralResponse(isSuccess, (Peripheral)response);
                }

                public void handlePeripheralResponse(boolean isSuccess, final Peripheral activePeripheral) {

                    if (isSuccess) {
                        // The record is cached before addPeripheralItem runs because
                        // isPeripheralActive looks it up there; in the other order no row would be
                        // added. On failure nothing is cached, so a later discovery or reload asks
                        // again.
                        getPeripheralCache().put(activePeripheral.btcode, activePeripheral);

                        addPeripheralItem(activePeripheral, peripheral);
                    }
                }
            });
        }
    }

    /**
     * Returns null when the btcode is not cached, false when the status equals the uninstalled
     * value, and true for any other status.
     */
    @Nullable
    private Boolean isPeripheralActive(PPLDiscoveredPeripheral peripheral) {

        Peripheral activePeripheral = getPeripheralCache().get(peripheral.btcode);
        if (activePeripheral == null)
            return null;

        return !(activePeripheral.status.equals(PeripheralStatus.PeripheralStatusUninstalled.getValue()));
    }

    @Override
    public void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> discoveredPeripherals) {

        // Lost peripherals are removed by btcode, whichever section holds them.
        for (PPLDiscoveredPeripheral peripheral : discoveredPeripherals) {
            adapter.removeItem(peripheral.btcode);
        }
    }

    @Override
    public void onProximityChanged(@NonNull final List<PPLDiscoveredPeripheral> peripherals) {

        for (PPLDiscoveredPeripheral peripheral : peripherals) {

            updateRssi (peripheral);
        }
    }

    @Override
    public void onRightButtonClicked() {

    }

    @Override
    public void onActionBarBackPressed() {
        activity.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtilities.hideKeyBoard(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_peripherals, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        swipeRefreshLayout = (CustomSwipeToRefresh) rootView.findViewById(R.id.refreshLayout);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both managers are fetched here, so scannerManager is set before reloadData and the
        // onResume scan use it.
        scannerManager = SCKBluetoothScannerManager.getInstance();
        centralManager = PPLCentralManager.getInstanceForApplication(activity);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PeripheralsAdapter(activity);
        recyclerView.setAdapter(adapter);

        // The tracker is built only to deliver item activations to itemActivatedListener; the
        // built instance is not kept in a field.
        new SelectionTracker.Builder<>(
                "my-selection-id",
                recyclerView,
                new PeripheralItemKeyProvider(adapter),
                new PeripheralsAdapter.PeripheralDetailsLookup(recyclerView),
                StorageStrategy.createParcelableStorage(PeripheralItem.class)
        ).withOnItemActivatedListener(itemActivatedListener).build();

        if (swipeRefreshLayout != null) {

            SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // The spinner stops at once because the rebuild is synchronous; rows for
                    // uncached peripherals return as their lookups answer.
                    swipeRefreshLayout.setRefreshing(false);
                    // Clearing the cache makes isPeripheralActive return null for every
                    // peripheral, so reloadData lists only the two headers and looks each
                    // discovered peripheral up again; rows come back as they are re-cached.
                    getPeripheralCache().clear();
                    reloadData();
                }
            };

            swipeRefreshLayout.setColorSchemeResources(R.color.violet);
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        }

        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping on pause also clears the listener, so no scan callback edits the adapter while
        // the screen is hidden.
        stopScanning();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.setActionbar(this.getString(R.string.title_peripherals_list), R.drawable.left_arrow_black, -1, this);

        startScanning();
    }

    /**
     * The list is built as: not-active header, not-active peripherals, active header, active
     * peripherals. Discovered peripherals that are not cached yet are looked up and added once
     * the server answers.
     */
    @Override
    public void reloadData() {

        ArrayList<PeripheralItem> allItems = new ArrayList<>();

        PeripheralItem inactivePeripherals = new PeripheralItem(this.getString(R.string.solmeria_not_active));
        allItems.add(inactivePeripherals);

        List<PPLDiscoveredPeripheral> discoveredPeripherals = scannerManager.getDiscoveredPeripherals();
        // The first pass adds not-active rows and starts a lookup for every uncached peripheral.
        // Rows from those lookups are added later through addPeripheralItem, not in this pass.
        for (PPLDiscoveredPeripheral peripheral : discoveredPeripherals) {
            Boolean active = isPeripheralActive(peripheral);
            if (active == null)
                handleDiscoveredPeripheral(peripheral);
            else if (!active)
                allItems.add(new PeripheralItem(peripheral.btcode, false, peripheral.getRssiAverage()));
        }

        PeripheralItem activePeripherals = new PeripheralItem(this.getString(R.string.solmeria_active));
        allItems.add(activePeripherals);

        // The second pass fetches the list again and adds only peripherals whose cached status
        // says active.
        discoveredPeripherals = scannerManager.getDiscoveredPeripherals();
        for (PPLDiscoveredPeripheral peripheral : discoveredPeripherals) {
            Boolean active = isPeripheralActive(peripheral);
            if ((active != null) && active)
                allItems.add(new PeripheralItem(peripheral.btcode, true, peripheral.getRssiAverage()));
        }

        // The whole list is replaced and redrawn, including the two header rows.
        adapter.setItems(allItems);
        adapter.notifyDataSetChanged();
    }

    private void startScanning() {
        // The listener is set first, and the new scan starts only in the stop callback, so it
        // never begins before the previous scan has ended.
        scannerManager.setBluetoothScannerListener(this);
        scannerManager.stopScan(new SCKBluetoothScannerManager.BluetoothScannerStopCallback() {
            @Override
            public void callback() {
                scannerManager.startScan(false);
            }
        });
    }

    private void stopScanning() {
        // The scan is stopped before the listener is cleared.
        scannerManager.stopScan();
        scannerManager.setBluetoothScannerListener(null);
    }

    private OnItemActivatedListener<PeripheralItem> itemActivatedListener = new OnItemActivatedListener<PeripheralItem>() {
        @Override
        public boolean onItemActivated(@NonNull ItemDetailsLookup.ItemDetails<PeripheralItem> item, @NonNull MotionEvent e) {

            PeripheralItem itemKey = item.getSelectionKey();
            // Activation is handled only for items not already activated. The server record comes
            // from the cache and the discovered peripheral from centralManager, both looked up by
            // the row's btcode. Returning false leaves the event unconsumed.
            if (!itemKey.isActivated()) {
                adapter.setSelectedItem(item.getPosition());
                Peripheral peripheral = getPeripheralCache().get(itemKey.getBtcode());

                PeripheralsListFragment.this.selectPeripheral(peripheral, centralManager.getOrRestorePeripheralWithBtcode(itemKey.getBtcode()));
            }
            return false;
        }
    };

    public void selectPeripheral(@NonNull final Peripheral activePeripheral, @NonNull final PPLDiscoveredPeripheral discoveredPeripheral) {

        // A peripheral that is not installable gets only an alert.
        if (discoveredPeripheral.isInstallable()) {

            final String btcode = discoveredPeripheral.btcode;
            Intent intent = new Intent(this.activity, OverPanelActivity.class);
            intent.putExtra("buttonTitles", new String[] {
                this.activity.getString(R.string.alert_install_lock_title),
                this.activity.getString(R.string.identify)
            });
            intent.putExtra("cancelTitle", this.activity.getString(R.string.cancel));
            intent.putExtra("EXTRA_BTCODE", btcode);
            // The enum ordinal serves as the request code.
            this.activity.startActivityForResult(intent, RequestCode.PeripheralInstallation.ordinal());

            this.activity.setOverPanelCallback(new OverPanelActivity.OverPanelCallback() {
                @Override
                public void callback(int requestCode, int resultCode, Intent data) {
                    // A result of 0 activates the peripheral and then opens the installer steps; 1
                    // sends an identify command. Because 0 is the default, a reply without a
                    // "result" extra also takes the install path.
                    switch (data.getIntExtra("result", 0)) {

                        case 0:
                            PrivilegeActivationController privilegeActivationController = PrivilegeActivationController.getInstance();
                            privilegeActivationController.activatePeripheralWithBtcode(btcode, new PrivilegeActivationController.PeripheralActivationListener() {
                                @Override
                                public void onPeripheralActivated() {

                                    // A new installation is built before InstallerStepsFragment
                                    // replaces this screen for the same btcode.
                                    InstallationManager.getInstance().buildNew();
                                    PeripheralsListFragment.this.activity.replaceFragment(InstallerStepsFragment.newInstance(false, btcode, false));
                                }
                            });
                            break;
                        case 1:
                            discoveredPeripheral.sendIdentify();
                            break;
                    }
                }
            });
        }
        else {
            AlertUtils.sendAlert(this.getString(R.string.title_installation), this.getString(R.string.installation_not_supported), this.activity, null);
        }
    }
}
