/*
 * Offers the accessory categories a peripheral can take and opens the pairing screen for the
 * chosen one. The caller must set the public peripheral field before the view is built, because
 * onCreateView uses it to decide which of the three category buttons to reveal. Each button
 * carries a string tag, and one click listener switches on that tag to build the next screen. The
 * keypad category goes to PIN settings instead when the peripheral's PIN sync total is zero.
 */
package com.solmeria.solmeria.fragments.accessories;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.peripherals.PeripheralPinSettingsFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.view.FontButton;

public class AccessoryCategoriesFragment extends ActionbarFragment {

    private static final String logTag = "AccessoryCategoriesFragment";

    private FontButton remoteControlButton;
    private FontButton keyboardButton;
    private FontButton solmeriaTagButton;

    /**
     * Set by the caller after newInstance; nothing in the argument bundle carries it.
     */
    public Peripheral peripheral;

    /**
     * Only reveals buttons, so a button whose condition fails keeps the visibility set in the
     * layout. The remote needs owner privilege, the keypad and tag need PIN/PUK support, and each
     * also needs the peripheral type to accept that accessory type.
     */
    private void showAvailableCategories() {
        if (peripheral.isPrivilegeOwner() && peripheral.peripheral_type.supportsAccessoryWithType(Peripheral.getFobType())) {
            remoteControlButton.setVisibility(View.VISIBLE);
        }
        if (peripheral.isPinPukSupported() && peripheral.peripheral_type.supportsAccessoryWithType(Peripheral.getKeypadType())) {
            keyboardButton.setVisibility(View.VISIBLE);
        }
        if (peripheral.isPinPukSupported() && peripheral.peripheral_type.supportsAccessoryWithType(Peripheral.getSolmeriaTagType())) {
            solmeriaTagButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the enabled installer style to all three buttons on each resume, whatever their
     * visibility.
     */
    private void enableInstallerButtons() {
        CommonUtilities.changeInstallerButtonStatus(getResources(), remoteControlButton, true, true, false, null);
        CommonUtilities.changeInstallerButtonStatus(getResources(), keyboardButton, true, true, false, null);
        CommonUtilities.changeInstallerButtonStatus(getResources(), solmeriaTagButton, true, true, false, null);
    }

    public static AccessoryCategoriesFragment newInstance() {
        Bundle args = new Bundle();

        AccessoryCategoriesFragment fragment = new AccessoryCategoriesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accessories, container, false);

        remoteControlButton = (FontButton)rootView.findViewById(R.id.accessoriesRemoteControlButton);
        // The tag strings set here must match the case labels in categoryClickListener; a tag with
        // no matching case makes the click do nothing.
        remoteControlButton.setTag("RemoteTag");
        remoteControlButton.setOnClickListener(categoryClickListener);

        keyboardButton = (FontButton)rootView.findViewById(R.id.accessoriesKeyboardButton);
        keyboardButton.setTag("KeyboardTag");
        keyboardButton.setOnClickListener(categoryClickListener);
        
        solmeriaTagButton = (FontButton)rootView.findViewById(R.id.accessoriesSolmeriaTagButton);
        solmeriaTagButton.setTag("SolmeriaTagTag");
        solmeriaTagButton.setOnClickListener(categoryClickListener);

        showAvailableCategories();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionbar(getString(R.string.accessories), R.drawable.left_arrow_black, -1, this);
        enableInstallerButtons();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
    }

    /**
     * The fob, keypad and tag buttons each open the pairing screen for their type with the first
     * flag true, while the accessories list passes false when it opens an already paired fob.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();

            String forClass = AccessoryPairingFragment.class.getName();
            ActionbarFragment frag = null;
            switch (tag) {
                case "RemoteTag": {
                    forClass = AccessoryPairingFragment.class.getName();
                    frag = AccessoryPairingFragment.newInstance(peripheral, SCKPeripheralType.SolmeriaFob, true, false);
                    break;
                }
                case "KeyboardTag": {
                    // A non-null pin_sync with total 0 sends the user to PIN settings, marked as
                    // shown from this screen, and returns after replacing the fragment; a null
                    // pin_sync or any other total goes on to keypad pairing.
                    if (peripheral.pin_sync != null && peripheral.pin_sync.total == 0) {
                        PeripheralPinSettingsFragment pinSettingsFragment = PeripheralPinSettingsFragment.newInstance(peripheral, peripheralGroup);
                        pinSettingsFragment.presentedFromAccessoryCategories = true;
                        replaceFragment(pinSettingsFragment);
                        return;
                    } else {
                        forClass = AccessoryPairingFragment.class.getName();
                        frag = AccessoryPairingFragment.newInstance(peripheral, SCKPeripheralType.SolmeriaKeypad, true, false);
                    }
                    break;
                }
                case "SolmeriaTagTag": {
                    forClass = AccessoryPairingFragment.class.getName();
                    frag = AccessoryPairingFragment.newInstance(peripheral, SCKPeripheralType.SolmeriaTag, true, false);
                    break;
                }
                default: {
                    return;
                }
            }
            // Replaces this screen with the pairing screen under its class name; forClass holds
            // that same name in every case that reaches this call.
            replaceFragment(frag, forClass, true, true);
        }
    };

}
