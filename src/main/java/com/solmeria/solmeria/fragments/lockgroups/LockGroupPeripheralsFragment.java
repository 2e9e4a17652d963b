/*
 * Shows, read-only, the peripherals that belong to one group. newInstance sets the group directly
 * and also stores its id in the arguments; onCreate fetches it from sckFacade again when that id
 * is positive. The view is inflated once and reused, and onViewCreated fills the list from the
 * group's peripherals with the adapter's selectable flag off.
 */
package com.solmeria.solmeria.fragments.lockgroups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.lockgroups.adapters.LockGroupPeripheralListAdapter;

public class LockGroupPeripheralsFragment extends ActionbarFragment {

    private View rootView;
    private ListView listView;
    private LockGroupPeripheralListAdapter adapter;
    private PeripheralGroup peripheralGroup;

    public LockGroupPeripheralsFragment() {
    }

    public static LockGroupPeripheralsFragment newInstance(PeripheralGroup peripheralGroup) {
        Bundle args = new Bundle();
        LockGroupPeripheralsFragment fragment = new LockGroupPeripheralsFragment();
        fragment.peripheralGroup = peripheralGroup;
        if (peripheralGroup != null) {
            args.putInt("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // A default of 0 means no id was stored, so the group set by newInstance is kept.
        int groupId = bundle.getInt("EXTRA_PERIPHERAL_GROUP_ID", 0);

        if (groupId > 0) {
            peripheralGroup = sckFacade.getPeripheralGroupWithId(groupId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the one inflated view, detaching it from any old parent first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_peripherals_in_lock_group, container, false);
            listView = (ListView) rootView.findViewById(R.id.peripheralsListView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A right icon of -1 is passed, as in the other screens where no confirm action is
        // offered.
        setActionbar(getString(R.string.title_peripherals_list), R.drawable.left_arrow_black, -1, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs a non-null group; false makes the rows non-selectable, unlike the selection
        // screen, which passes true.
        adapter = new LockGroupPeripheralListAdapter(activity, R.layout.selectable_peripheral_item, peripheralGroup.getPeripheralsInGroup(),false);
        listView.setAdapter(adapter);
    }
}
