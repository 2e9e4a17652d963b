/*
 * Shows the accessories paired to one peripheral, sorted by type code, and opens the screen that
 * matches a tapped accessory's type. newInstance stores the peripheral directly in the
 * uiPeripheral field. onResume refreshes that peripheral from the facade by btcode, lists the
 * stored accessories at once, and then requests /accessories for that btcode. The response
 * replaces the peripheral's accessory list, updates the facade's peripheral cache and repopulates
 * the list; pull-to-refresh runs the same request. The plus button opens the category picker only
 * when proximity is enabled in the app settings.
 */
package com.solmeria.solmeria.fragments.accessories;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Accessories;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralType;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.adapters.AccessoriesListAdapter;
import com.solmeria.solmeria.fragments.accessories.keypad.KeypadMainFragment;
import com.solmeria.solmeria.fragments.accessories.reader.SolmeriaReaderMainFragment;
import com.solmeria.solmeria.fragments.peripherals.PeripheralPinSettingsFragment;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AccessoriesListFragment extends ActionbarFragment {
    private static final String logTag = "AccessoriesListFragment";

    /**
     * Pull-to-refresh container; the reloadData callback stops its spinner whether the request
     * succeeded or failed, but only while the fragment is added.
     */
    private CustomSwipeToRefresh refreshLayout;
    private FontTextView emptyText;
    private ListView accessoriesListView;
    private AccessoriesListAdapter adapter;

    /**
     * Reloaded on each onResume, so onRightButtonClicked reads the setting as it was at the last
     * resume.
     */
    private AppSettings appSettings;

    /**
     * Builds the list from uiPeripheral's paired accessories, so uiPeripheral must be set. A
     * non-empty list is added to the facade's accessory cache, sorted and shown in a fresh
     * adapter; an empty list clears the adapter and shows a prompt to add the first accessory.
     */
    private void populateList() {
        List<Accessory> accessories = uiPeripheral.getPairedAccessories();

        if (accessories.size() > 0) {
            sckFacade.addToAccessoryCache(accessories);

            emptyText.setVisibility(View.GONE);

            // Orders by peripheral type code ignoring case, so codes "b" and "A" sort as "A", "b";
            // the raw Comparator needs the casts to Accessory.
            Collections.sort(accessories, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareAccessoryTypes((Accessory)o1, (Accessory)o2);
                }
                public int compareAccessoryTypes(Accessory o1, Accessory o2) {
                    return o1.peripheral_type.code.compareToIgnoreCase(o2.peripheral_type.code);
                }
            });

            adapter = new AccessoriesListAdapter(activity, R.layout.accessory_list_item, accessories);
            accessoriesListView.setAdapter(adapter);
            accessoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter holds the sorted list, so a position maps to the sorted order.
                    openAccessory(adapter.getItem(position));
                }
            });
        } else {
            accessoriesListView.setAdapter(null);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.add_first_accessory);
        }
    }

    /**
     * Publishes the accessory through the static AccessoriesActivity.accessory field, then picks a
     * screen by type code. Fobs go to the pairing screen with both flags false, keypads and tags
     * go to their main screens, integrated keypads go to PIN settings, and any other code only
     * shows a toast and stays here.
     */
    private void openAccessory(Accessory pairedAccessory) {
        AccessoriesActivity.accessory = pairedAccessory;

        ActionbarFragment fragment = null;
        String accessoryCode = pairedAccessory.peripheral_type.code;
        if (Peripheral.getFobType().equals(accessoryCode)) {
            fragment = AccessoryPairingFragment.newInstance(uiPeripheral, SCKPeripheralType.SolmeriaFob, false, false);
        } else if (Peripheral.getKeypadType().equals(accessoryCode)) {
            fragment = KeypadMainFragment.newInstance(uiPeripheral, pairedAccessory);
        } else if (Peripheral.getSolmeriaTagType().equals(accessoryCode)) {
            fragment = SolmeriaReaderMainFragment.newInstance(uiPeripheral, pairedAccessory);
        } else if (PeripheralType.INTEGRATED_KEYPAD_TYPE.equals(pairedAccessory.peripheral_type.code)) {
            openPinSettings();
            return;
        } else {
            Toast.makeText(activity, "this accessory is not supported yet", Toast.LENGTH_LONG).show();
            return;
        }

        replaceFragment(fragment);
    }

    private void openPinSettings() {
        // Passes the inherited peripheralGroup along with the peripheral.
        PeripheralPinSettingsFragment frag = PeripheralPinSettingsFragment.newInstance(uiPeripheral, peripheralGroup);
        replaceFragment(frag);
    }


    /**
     * The peripheral is assigned to the field, not put into the bundle, so the argument bundle
     * stays empty and does not carry it.
     */
    public static AccessoriesListFragment newInstance(@NonNull Peripheral peripheral) {
        Bundle args = new Bundle();

        AccessoriesListFragment fragment = new AccessoriesListFragment();
        fragment.setArguments(args);
        fragment.uiPeripheral = peripheral;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops any running Bluetooth scan when this screen is created.
        SCKBluetoothScannerManager.getInstance().stopScan();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paired_accessories, container, false);

        emptyText = (FontTextView)rootView.findViewById(R.id.noAccessoryText);
        accessoriesListView = (ListView)rootView.findViewById(R.id.pairedAccessoriesListView);
        refreshLayout = (CustomSwipeToRefresh)rootView.findViewById(R.id.pairedAccessoriesRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        appSettings = SettingsUtilities.getInstance().getAppSettings();

        setActionbar(getString(R.string.accessories), R.drawable.left_arrow_black, R.drawable.plus_black, this);

        // Swaps the held peripheral for the facade's current copy with the same btcode, so the
        // stored list shown next is up to date; populateList and reloadData both read
        // uiPeripheral.
        if (uiPeripheral != null) {
            uiPeripheral = sckFacade.getPeripheralWithBtcode(uiPeripheral.btcode);
        }
        // Stored data comes first so the screen fills at once; the network reply then repopulates
        // it.
        populateList(); // Populate with stored data...
        reloadData(); // Ask for updated data, if available...
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();

        // With proximity off the category picker is not opened, and an alert explains why.
        if (!appSettings.isUseProximity()) {
            AlertUtils.sendAlert(getString(R.string.accessories), getString(R.string.proximity_disabled), activity);
            return;
        }

        AccessoryCategoriesFragment frag = AccessoryCategoriesFragment.newInstance();
        // The category screen takes no arguments and receives the peripheral through its public
        // field.
        frag.peripheral = uiPeripheral;

        replaceFragment(frag, AccessoryCategoriesFragment.class.getName(), true, true);
    }

    /**
     * GETs /accessories with the peripheral's btcode as the only parameter and maps the reply to
     * Accessories. The isAdded check skips all UI work when the reply arrives after the fragment
     * has left its activity. On success each accessory's peripheral is written to the facade cache
     * before populateList reads uiPeripheral again; on failure the reply goes to the
     * server-response alert.
     */
    @Override
    public void reloadData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("btcode", uiPeripheral.btcode);

        sckFacade.gsonCallback("/accessories", Request.Method.GET, params, Accessories.class, new ResponseCallback() {
            public void onAccessoriesLoaded(boolean success, Accessories object) {
                if (isAdded()) {
                    refreshLayout.setRefreshing(false);
                    if (success) {
                        uiPeripheral.accessories = object.list;
                        for (Accessory accessory : object.list) {
                            sckFacade.updatePeripheralCache(accessory.peripheral, true);
                        }
                        populateList(); // Re-populate with new data
                    } else {
                        AlertUtils.sendServerResponseAlert(object, getString(R.string.accessories), activity, null);
                    }
                }
            }

            @Override
            public void requestCallback(boolean success, Object object) {
                onAccessoriesLoaded(success, (Accessories) object);
            }
        });
    }
}
