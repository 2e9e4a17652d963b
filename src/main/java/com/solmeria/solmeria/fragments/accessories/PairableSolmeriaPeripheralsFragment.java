/*
 * The btcode of the peripheral given to newInstance drives uiPeripheral. It is resolved through
 * the facade in onCreate, written out in onSaveInstanceState and read back in onActivityCreated.
 * The list of eligible peripherals is rebuilt from the facade each time the view is created, and
 * taps are routed to selectItemAtIndex.
 */
package com.solmeria.solmeria.fragments.accessories;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.adapters.PairableSolmeriaPeripheralsAdapter;

import java.util.ArrayList;

/**
 * Lists the user's Solmeria peripherals on which they are admin or owner. In old-firmware mode,
 * picking one stores it and goes back.
 */
public class PairableSolmeriaPeripheralsFragment extends ActionbarFragment {
    private ListView listView;
    private PairableSolmeriaPeripheralsAdapter adapter;
    private boolean fromOldFirmware;
    /**
     * Starts as the peripheral given to newInstance; in old-firmware mode it is replaced by the
     * tapped row.
     */
    public Peripheral peripheral;

    private ArrayList<Peripheral> peripherals = new ArrayList<>();

    /**
     * @return Return a new instance of this fragment
     */
    public static PairableSolmeriaPeripheralsFragment newInstance(@NonNull Peripheral peripheral, Boolean fromOldFirmware) {
        Bundle args = new Bundle();
        PairableSolmeriaPeripheralsFragment fragment = new PairableSolmeriaPeripheralsFragment();
        // Only the btcode goes into the arguments; the peripheral object is assigned directly to
        // the field.
        args.putString("EXTRA_BTCODE", peripheral.btcode);
        args.putBoolean("OLD_FIRMWARE_KEY", fromOldFirmware);
        fragment.setArguments(args);
        fragment.peripheral = peripheral;
        return fragment;
    }

    public PairableSolmeriaPeripheralsFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already set uiPeripheral from the arguments; saved state, when present,
        // replaces it here.
        if (savedInstanceState != null) {
            this.uiPeripheral = sckFacade.getPeripheralWithBtcode(savedInstanceState.getString("EXTRA_BTCODE"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getString("EXTRA_BTCODE") != null)
                uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
            this.fromOldFirmware = getArguments().getBoolean("OLD_FIRMWARE_KEY");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pairable_peripherals, container, false);
        listView = (ListView) view.findViewById(R.id.pairablePeripheralsListView);
        // Cleared first so that recreating the view does not duplicate rows.
        peripherals.clear();
        for (Peripheral p : sckFacade.getPeripherals()) {
            // Only Solmeria peripherals with admin or owner privilege are offered.
            if (p.isSolmeria() && (p.isPrivilegeAdmin() || p.isPrivilegeOwner())) peripherals.add(p);
        }
        adapter = new PairableSolmeriaPeripheralsAdapter(activity, R.layout.pairable_peripheral_item, peripherals);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemAtIndex(position);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.remote_control), R.drawable.left_arrow_black, -1, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dereferences uiPeripheral, so it must be set by the time state is saved.
        outState.putString("EXTRA_BTCODE", this.uiPeripheral.btcode);
    }

    public void selectItemAtIndex(int index) {
        // Outside old-firmware mode a tap has no effect.
        if (fromOldFirmware) {
            // The choice is stored before going back, so it is in place once the screen is popped.
            this.peripheral = peripherals.get(index);
            activity.onBackPressed();
        }
    }
}
