package com.solmeria.solmeria.activities;

import android.os.Bundle;

import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.sclaksdk.managers.BleScanManager;
import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.tutorial.TutorialVirtualKeyboardFragment;

/**
 * Full-screen virtual keypad, opened from the tutorial. It hosts TutorialVirtualKeyboardFragment
 * outside the carousel and, while shown, hands it the proximity events of nearby locks, from
 * which the fragment enables the ones that accept the virtual keyboard.
 */
public class VirtualKeyboardActivity extends ActionbarActivity {

    private TutorialVirtualKeyboardFragment keyboardFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_virtual_keyboard);
        super.onCreate(savedInstanceState);

        keyboardFragment = TutorialVirtualKeyboardFragment.newInstance(false);
        setCurrFragment(keyboardFragment);
        replaceFragment(R.id.virtualKeyboardFrame, keyboardFragment, TutorialVirtualKeyboardFragment.class.getName(), false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BleScanManager.setBluetoothEventsListener(this, keyboardFragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only its own listener is removed; one set meanwhile by another screen stays.
        PPLBeaconManager beaconManager = PPLBeaconManager.getInstanceForApplication(this);
        BluetoothEventsListener listener = beaconManager.getBluetoothEventsListener();
        if (listener == keyboardFragment)
            beaconManager.unsetBluetoothEventsListener();
    }
}
