/*
 * Lets the user pick the auto-open proximity (1 immediate, 2 near, 3 far) for the peripheral whose
 * btcode arrives in the fragment arguments. setupViews runs from onCreateView: it looks the
 * peripheral up, defaults a missing proximity to 3, sets the description and wires the three
 * buttons. Each click updates the description, queues a peripheral update with GetDataManager only
 * when the value changes, stores the value, restyles the buttons through reloadData and saves the
 * peripheral to the facade cache. onResume calls reloadData again so the highlighted button
 * matches the stored value.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.GetDataManager;

public class AutoOpenOptionsFragment extends Fragment {

    private SCKFacade facade = SCKFacade.getInstance();
    private FontButton immediateButton;
    private FontButton nearButton;
    private FontButton farButton;
    private FontTextView descriptionText;
    private View rootView;
    private String btcode;
    private Peripheral peripheral;
    private static final String TAG = AutoOpenOptionsFragment.class.getCanonicalName();

    /**
     * Returns early, leaving the buttons unassigned, when the btcode or its peripheral is missing;
     * reloadData then sees a null peripheral and touches nothing.
     */
    private void setupViews() {
        if (btcode == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null btcode");
            return;
        }
        peripheral = facade.getPeripheralWithBtcode(btcode);

        if (peripheral == null) {
            // ILLEGAL STATE
            LogHelperApp.e(TAG, "ILLEGAL STATE: null peripheral");
            return;
        }
        immediateButton = (FontButton) rootView.findViewById(R.id.autoOpenSettingImmediate);
        nearButton = (FontButton) rootView.findViewById(R.id.autoOpenSettingNear);
        farButton = (FontButton) rootView.findViewById(R.id.autoOpenSettingFar);
        descriptionText = (FontTextView) rootView.findViewById(R.id.autoOpenDescFontTextView);

        // proximity: 1 = immediate, 2 = near, 3 = far
        if (peripheral.auto_open_proximity == null) {
            peripheral.auto_open_proximity = 3;
        }
        // A stored value outside 1 to 3 matches no case, so the description keeps its layout
        // default.
        switch (peripheral.auto_open_proximity) {
            case 1:
                descriptionText.setText(R.string.auto_open_desc_immediate);
                break;
            case 2:
                descriptionText.setText(R.string.auto_open_desc_near);
                break;
            case 3:
                descriptionText.setText(R.string.auto_open_desc_far);
                break;
        }

        immediateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descriptionText.setText(R.string.auto_open_desc_immediate);
                // The update is queued before the new value is stored, so a comparison against the
                // old value is what decides whether GetDataManager is notified; clicking the
                // selected option only re-saves.
                if (peripheral.auto_open_proximity != 1) {
                    LogHelperApp.d(TAG, "update proximity for peripheral " + peripheral.btcode);
                    GetDataManager.getInstance().addPeripheralUpdate(peripheral.btcode);
                }
                peripheral.auto_open_proximity = 1;
                reloadData();
                savePeripheral();

            }
        });

        nearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descriptionText.setText(R.string.auto_open_desc_near);
                if (peripheral.auto_open_proximity != 2) {
                    LogHelperApp.d(TAG, "update proximity for peripheral " + peripheral.btcode);
                    GetDataManager.getInstance().addPeripheralUpdate(peripheral.btcode);
                }
                peripheral.auto_open_proximity = 2;
                reloadData();
                savePeripheral();
            }
        });

        farButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descriptionText.setText(R.string.auto_open_desc_far);
                if (peripheral.auto_open_proximity != 3) {
                    LogHelperApp.d(TAG, "update proximity for peripheral " + peripheral.btcode);
                    GetDataManager.getInstance().addPeripheralUpdate(peripheral.btcode);
                }
                peripheral.auto_open_proximity = 3;
                reloadData();
                savePeripheral();
            }
        });

        // This initial styling always highlights near; the reloadData in onResume, which runs
        // after onCreateView, restyles the buttons from the stored proximity.
        CommonUtilities.changeCalendarButtonStatus(getResources(), immediateButton, false, true, false, null);
        CommonUtilities.changeButtonStatus(getResources(), nearButton, true, true, false, null);
        CommonUtilities.changeCalendarButtonStatus(getResources(), farButton, false, true, false, null);
    }

    private void savePeripheral() {
        facade.updatePeripheralCache(peripheral, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() returns null when the fragment was created without arguments, and this
        // line would then throw.
        btcode = args.getString("EXTRA_BTCODE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auto_open_options, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadData();
    }

    /**
     * opt stays 0 when the peripheral is null, and 0 matches no case, so no button is touched. For
     * example, a value of 2 highlights near through changeButtonStatus and styles the other two as
     * unselected.
     */
    public void reloadData() {
        int opt = 0;
        if (peripheral != null) {
            opt = peripheral.auto_open_proximity;
        }
        switch (opt) {
            case 1:
                CommonUtilities.changeButtonStatus(getResources(), immediateButton, true, true, false, null);
                CommonUtilities.changeCalendarButtonStatus(getResources(), nearButton, false, true, false, null);
                CommonUtilities.changeCalendarButtonStatus(getResources(), farButton, false, true, false, null);
                break;
            case 2:
                CommonUtilities.changeCalendarButtonStatus(getResources(), immediateButton, false, true, false, null);
                CommonUtilities.changeButtonStatus(getResources(), nearButton, true, true, false, null);
                CommonUtilities.changeCalendarButtonStatus(getResources(), farButton, false, true, false, null);
                break;
            case 3:
                CommonUtilities.changeCalendarButtonStatus(getResources(), immediateButton, false, true, false, null);
                CommonUtilities.changeCalendarButtonStatus(getResources(), nearButton, false, true, false, null);
                CommonUtilities.changeButtonStatus(getResources(), farButton, true, true, false, null);
                break;
        }
    }
}
