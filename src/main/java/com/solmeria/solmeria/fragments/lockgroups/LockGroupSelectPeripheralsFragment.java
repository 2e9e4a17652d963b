/*
 * Lists the peripherals the user administers or owns and lets them toggle which belong to a group.
 * Selected btcodes and Peripheral objects are kept in two parallel lists. These are compared with
 * the btcodes captured at reload to decide whether the confirm icon shows. Confirm does nothing
 * below minimumSelection. Otherwise, with no group it asks for a name and creates one; with
 * saveImmediately it updates the server and then calls back; else it only calls back. Every path
 * that succeeds pops this screen. reloadData rebuilds all lists from sckFacade and the group and
 * runs from onViewCreated.
 */
package com.solmeria.solmeria.fragments.lockgroups;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroupUpdateParams;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.lockgroups.adapters.LockGroupPeripheralListAdapter;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class LockGroupSelectPeripheralsFragment extends ActionbarFragment {

    /**
     * Receives both parallel lists; the lists passed are this fragment's own fields, not copies.
     */
    public static interface LockGroupSelectionCallback {
        void onSelectedPeripherals(ArrayList<String> btcodes, ArrayList<Peripheral> peripherals);
    }

    /**
     * Kept only in this field; unlike the flags and group id it is not written to the arguments.
     */
    public LockGroupSelectionCallback callback;
    private static final String TAG = "LockGroupSelectPeripheralsFragment";

    private ListView listView;
    /**
     * Btcodes of the group's members as of the last reloadData, used to detect changes.
     */
    private ArrayList<String> initialBtcodes = new ArrayList<>();
    /**
     * Rows shown in the list; a click position indexes straight into it.
     */
    private ArrayList<Peripheral> availablePeripherals = new ArrayList<>();
    /**
     * Also handed to the adapter, which reads it to draw each row's checkbox.
     */
    private ArrayList<String> selectedBtcodes = new ArrayList<>();
    private ArrayList<Peripheral> selectedPeripherals = new ArrayList<>();
    /**
     * Default minimum of 2 peripherals before confirm does anything.
     */
    public int minimumSelection = 2;
    private LockGroupPeripheralListAdapter adapter;
    private PeripheralGroup peripheralGroup;
    private CustomProgressDialog progressDialog;
    public boolean createPeripheralGroup;
    public boolean saveImmediately;

    private void updateActionbar() {

        // Changed when the sizes differ or any selected btcode was not there initially. Example:
        // initial [A,B], selected [A,C]: same size, C is new, so true. Selected [B,A] gives false.
        // toggleSelection never adds a btcode twice.
        boolean hasChanges = initialBtcodes.size() != selectedBtcodes.size();
        if (!hasChanges) {
            for (String s : selectedBtcodes) {
                if (!initialBtcodes.contains(s)) {
                    hasChanges = true;
                    break;
                }
            }
        }

        // With no group the title is the create title with a cross, and confirm appears once the
        // minimum is reached. For an existing group confirm depends only on hasChanges;
        // onRightButtonClicked still ignores it below the minimum.
        if (peripheralGroup == null && selectedPeripherals.size() >= minimumSelection) {
            setActionbar(getString(R.string.create_keyring), R.drawable.cross_black, R.drawable.confirm_black, this);
        } else if (peripheralGroup == null) {
            setActionbar(getString(R.string.create_keyring), R.drawable.cross_black, -1, this);
        } else if (hasChanges) {
            setActionbar(getString(R.string.title_peripherals_list), R.drawable.left_arrow_black, R.drawable.confirm_black, this);
        } else {
            setActionbar(getString(R.string.title_peripherals_list), R.drawable.left_arrow_black, -1, this);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // actions
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void toggleSelection(Peripheral aPeripheral) {
        // Membership is decided by btcode, and both lists are changed together so they stay in
        // step.
        if (selectedBtcodes.contains(aPeripheral.btcode)) {
            selectedPeripherals.remove(aPeripheral);
            selectedBtcodes.remove(aPeripheral.btcode);
        } else {
            selectedPeripherals.add(aPeripheral);
            selectedBtcodes.add(aPeripheral.btcode);
        }
    }

    /*
        factory
    */

    public static LockGroupSelectPeripheralsFragment newInstance() {
        // No group, no immediate save and no callback: the fragment will create a new group.
        return newInstance(null, false, null);
    }

    public static LockGroupSelectPeripheralsFragment newInstance(PeripheralGroup peripheralGroup, LockGroupSelectionCallback selectionCallback) {
        // Defaults to not saving, so confirming only hands the selection to the callback.
        return newInstance(peripheralGroup, false,selectionCallback);
    }

    /**
     * Mirrors the flags and group id into the arguments so onCreateView can restore them after the
     * fragment is recreated.
     */
    public static LockGroupSelectPeripheralsFragment newInstance(PeripheralGroup peripheralGroup, boolean saveImmediately, LockGroupSelectionCallback selectionCallback) {
        LockGroupSelectPeripheralsFragment fragment = new LockGroupSelectPeripheralsFragment();
        Bundle args = new Bundle();
        if (peripheralGroup != null) {
            args.putInt("peripheralGroupId", peripheralGroup.id);
        }
        args.putBoolean("createPeripheralGroup", peripheralGroup == null);
        args.putBoolean("saveImmediately", saveImmediately);
        fragment.createPeripheralGroup = (peripheralGroup == null);
        fragment.peripheralGroup = peripheralGroup;
        fragment.saveImmediately = saveImmediately;
        fragment.callback = selectionCallback;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            uiPeripheral = sckFacade.getPeripheralWithBtcode(savedInstanceState.getString("EXTRA_BTCODE"));
        }
    }

    /*
        lifecycle
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A saved state means the fields may be lost, so the flags and group are read back from
        // the arguments.
        if (savedInstanceState != null) {
            Bundle args = getArguments();
            saveImmediately = args.getBoolean("saveImmediately");
            createPeripheralGroup = args.getBoolean("createPeripheralGroup");
            int peripheralGroupId = args.getInt("peripheralGroupId");
            // An id of 0 means no group was given, so the field keeps its current value.
            if (peripheralGroupId > 0) {
                peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroupId);
            }
        }
        View root = inflater.inflate(R.layout.fragment_lock_group_peripheral_list, container, false);
        listView = (ListView) root.findViewById(R.id.lockGroupPeripheralsListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes availablePeripherals, the same list the adapter displays.
                Peripheral peripheral = availablePeripherals.get(position);
                toggleSelection(peripheral);
                // Rebinds only the tapped row through the adapter and then sets its checkbox image
                // directly, without rebuilding the list.
                View toChange = adapter.getView(position, view, listView);
                ImageButton btn = (ImageButton) toChange.findViewById(R.id.checkBox);
                int src = selectedBtcodes.contains(peripheral.btcode) ? R.drawable.circle_checkbox_violet : R.drawable.circle_checkbox_grey;
                btn.setImageResource(src);
                updateActionbar();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionbar();
    }

    @Override
    public void onRightButtonClicked() {

        // Confirm is ignored until at least minimumSelection peripherals are chosen.
        if (selectedPeripherals.size() < minimumSelection) {
            return;
        }

        if (createPeripheralGroup) {
            // Asks for the group name; the listener receives the text the user entered.
            AlertUtils.sendAlert(
                    getActivity(),
                    getString(R.string.peripheral_groups),
                    getString(R.string.add_keyring_message),
                    "",
                    false,
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    new AlertUtils.PasswordOnClickListener() {

                        @Override
                        public void onClick(String groupName) {
                            progressDialog = CustomProgressDialog.init(activity, getString(R.string.updating));
                            progressDialog.show();
                            PeripheralGroupUpdateParams params = new PeripheralGroupUpdateParams(groupName, 5, selectedBtcodes);
                            PeripheralGroup.createPeripheralGroupCallback(params, new ResponseCallback<PeripheralGroup>() {
                                @Override
                                public void requestCallback(boolean status, PeripheralGroup response) {
                                    progressDialog.dismiss();
                                    if (status) {
                                        // A new group is created without calling the selection
                                        // callback.
                                        popBack();
                                    } else {
                                        AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_generic_error_title), activity,null);
                                    }
                                }
                            });
                        }
                    }
            );

        } else if (saveImmediately) {
            progressDialog = CustomProgressDialog.init(activity, getString(R.string.updating));
            progressDialog.show();
            // Keeps the group's current name and sends the selected btcodes.
            PeripheralGroupUpdateParams params = new PeripheralGroupUpdateParams(peripheralGroup.name, 5, selectedBtcodes);
            PeripheralGroup.updatePeripheralGroupCallback(String.valueOf(peripheralGroup.id), params, new ResponseCallback<PeripheralGroup>() {
                @Override
                public void requestCallback(boolean status, PeripheralGroup response) {
                    progressDialog.dismiss();
                    if (status) {
                        // The caller hears about the selection only after the server accepted it.
                        if (callback != null)
                            callback.onSelectedPeripherals(selectedBtcodes, selectedPeripherals);
                        popBack();
                    } else {
                        AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_generic_error_title), activity,null);
                    }
                }
            });

        } else {
            // Nothing is sent to the server; the caller gets the selection and decides what to do.
            if (callback != null)
                callback.onSelectedPeripherals(selectedBtcodes, selectedPeripherals);
            popBack();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    @Override
    public void reloadData() {

        // Order matters: the initial snapshot and the selection are both seeded from the group's
        // members, so right after a reload hasChanges is false.
        initialBtcodes.clear();
        if (peripheralGroup != null) {
            for (Peripheral p : peripheralGroup.peripherals) {
                initialBtcodes.add(p.btcode);
            }
        }

        availablePeripherals.clear();
        // Only peripherals with admin or owner privilege are offered for selection.
        for (Peripheral p : sckFacade.getPeripherals()) {
            if (p.isPrivilegeAdmin() || p.isPrivilegeOwner()) {
                availablePeripherals.add(p);
            }
        }

        selectedBtcodes.clear();
        selectedPeripherals.clear();
        if (peripheralGroup != null) {
            for (Peripheral p : peripheralGroup.peripherals) {
                selectedBtcodes.add(p.btcode);
                selectedPeripherals.add(p);
            }
        }

        adapter =
                new LockGroupPeripheralListAdapter
                        (
                                activity,
                                R.layout.selectable_peripheral_item,
                                availablePeripherals,
                                true
                        );
        // Shares the same list object that toggleSelection changes, so redrawn rows show the
        // current selection.
        adapter.selectedBtcodes = selectedBtcodes;
        listView.setAdapter(adapter);
    }
}
